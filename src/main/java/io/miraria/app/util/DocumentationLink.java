package io.miraria.app.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DocumentationLink {
    LOCAL_SHELL_ERROR("troubleshoot/local-shell"),
    LOCAL_SHELL_OCCASIONAL("troubleshoot/local-shell#occasional-failures"),
    NO_EXEC("troubleshoot/noexec"),
    TTY("troubleshoot/tty");

    private final String page;

    public String getLink() {
        return "https://docs.miraria.io/" + page;
    }
}
