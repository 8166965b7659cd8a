/*
 * Holds the cached state of a container connection on top of the shell state: its image name,
 * container state, whether a shell is missing, and which shell dialect was found.
 * findSuitableDialect probes the container for shells in a fixed order. mergeCopy folds a newer
 * state into this one field by field and keeps the old value wherever the newer one is null.
 */
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ContainerStoreState extends ShellStoreState {

    /**
     * Probe order for findSuitableDialect: the first one found wins, so bash is preferred when
     * several are installed.
     */
    private static final List<ShellDialect> CANDIDATES =
            List.of(ShellDialects.BASH, ShellDialects.ZSH, ShellDialects.ASH, ShellDialects.DASH);

    private final String imageName;
    private final String containerState;
    private final Boolean shellMissing;
    private final ShellDialect availableShellDialect;

    /**
     * Falls back to plain sh when none of the candidates is found, without checking for sh itself.
     */
    public static ShellDialect findSuitableDialect(ShellControl shellControl) throws Exception {
        for (var dialect : CANDIDATES) {
            if (shellControl.view().findProgram(dialect.getExecutableName()).isPresent()) {
                return dialect;
            }
        }
        return ShellDialects.SH;
    }

    public ShellDialect getEffectiveDialect() {
        // A state with no dialect recorded reads as sh, the same fallback that findSuitableDialect
        // uses.
        return availableShellDialect != null ? availableShellDialect : ShellDialects.SH;
    }

    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        // A newer state of another type is handled by the base rule, which returns the newer state
        // as is.
        if (!(newer instanceof ContainerStoreState c)) {
            return super.mergeCopy(newer);
        }

        var builder = toBuilder();
        // mergeBuilder fills the inherited shell fields first, then each container field takes the
        // newer value unless it is null. For example, a newer containerState of "running" over an
        // old "exited" gives "running", while a null newer imageName keeps the old one.
        mergeBuilder(c, builder);
        return builder.imageName(useNewer(imageName, c.getImageName()))
                .containerState(useNewer(containerState, c.getContainerState()))
                .shellMissing(useNewer(shellMissing, c.getShellMissing()))
                .availableShellDialect(useNewer(availableShellDialect, c.getAvailableShellDialect()))
                .build();
    }
}
