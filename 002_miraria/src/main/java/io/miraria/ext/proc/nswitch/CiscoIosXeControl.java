/*
 * IOS-XE variant of CiscoIosControl. It keeps the inherited command execution but lists interfaces
 * from "show ip interface brief" and builds the version text from different "show ver" patterns.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.util.FixedWidthTable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class CiscoIosXeControl extends CiscoIosControl {

    public CiscoIosXeControl(ShellControl control) {
        super(control);
    }


    @Override
    public List<NswitchPort> getInterfaces() {
        var out = runCommand("show ip interface brief");
        var table = FixedWidthTable.parse(out).nullifyBlankValues();
        var list = new ArrayList<NswitchPort>();
        for (var entry : table.getEntries()) {
            var name = entry.getValues().getFirst();
            // VLAN interfaces are skipped; the check ignores case.
            if (name.toLowerCase().startsWith("vlan")) {
                continue;
            }

            // Only the name and column 4 are kept. Column 4 goes into the constructor's third
            // argument, and every other field is null.
            var statusText = entry.getValues().get(4);
            var port = new NswitchPort(null, name, statusText, null, null, null);
            list.add(port);
        }
        return list;
    }

    @Override
    public String getVersion() {
        var vLines = runCommand("show ver").lines().toList();
        var vString = String.join("\n", vLines);
        if (vLines.isEmpty()) {
            return "Cisco ?";
        }

        var firstLine = vLines.getFirst();
        // Unlike the IOS pattern, this one keeps a trailing comma as part of the version. Example:
        // "... Version 17.3.4a" gives "17.3.4a".
        var versionPattern = Pattern.compile("Version ([^ ]+)");
        var verMatcher = versionPattern.matcher(firstLine);
        var version = verMatcher.find() ? verMatcher.group(1) : null;
        if (version == null) {
            return "Cisco IOS-XE";
        }

        // Matches "cisco " at the start of a line that follows an empty line. Example: "cisco X1
        // (...)" yields "Cisco X1, IOS-XE 17.3.4a".
        var namePattern = Pattern.compile("\n" + "\n" + "cisco ([^ ]+)", Pattern.MULTILINE);
        var nameMatcher = namePattern.matcher(vString);
        var name = nameMatcher.find() ? nameMatcher.group(1) : null;
        return (name != null ? "Cisco " + name + ", " : "Cisco ") + "IOS-XE " + version;
    }
}
