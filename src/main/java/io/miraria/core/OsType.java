/*
 * Names the operating system families as shared singleton constants that are written to and read
 * from JSON by their display name. The sealed interface splits them in two. Local holds Windows,
 * Linux and Mac, the ones ofLocal can pick from the os.name system property. Any adds BSD and the
 * Solaris-like systems, which are only reached through ofName when a stored name is read. Solaris,
 * AIX and Unix are three instances of one class that differ only in their name.
 */
package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.stream.Stream;

/**
 * The operating system family of a local or remote system. {@link Local} covers the systems this
 * application itself runs on, {@link Any} every system that a shell connection can reach.
 */
public sealed interface OsType permits OsType.Local, OsType.Any {

    Windows WINDOWS = new Windows();
    Linux LINUX = new Linux();
    MacOs MACOS = new MacOs();
    Bsd BSD = new Bsd();
    Solaris SOLARIS = new Solaris("Solaris");
    Solaris AIX = new Solaris("AIX");
    Solaris UNIX = new Solaris("Unix");

    static Local ofLocal() {
        // A missing property reads as an empty string and so falls through to LINUX. The root
        // locale keeps the lowercasing independent of the user's language.
        var name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MACOS;
        }
        // Any name that matches neither Windows nor Mac, for example "FreeBSD", maps to LINUX,
        // because Local permits no other member.
        return LINUX;
    }

    /**
     * Reads os.name again on every call instead of keeping the first result.
     */
    static Local getLocal() {
        return ofLocal();
    }

    @JsonValue
    String getName();

    sealed interface Local extends OsType permits Windows, Linux, MacOs {

        /**
         * Every class that Local permits also implements Any, so this cast cannot fail.
         */
        default Any toAny() {
            return (Any) this;
        }
    }

    sealed interface Any extends OsType permits Windows, Linux, MacOs, Bsd, Solaris {

        @JsonCreator
        private static Any ofName(String name) {
            if (name == null) {
                return null;
            }

            // Each constant's getName is compared with the stripped input, ignoring case, so " mac
            // " yields MACOS. A name that matches no constant throws instead of returning null.
            return Stream.of(WINDOWS, LINUX, MACOS, BSD, SOLARIS, AIX, UNIX)
                    .filter(type -> type.getName().equalsIgnoreCase(name.strip()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown OS type: " + name));
        }
    }

    final class Windows implements Local, Any {

        private Windows() {}

        @Override
        public String getName() {
            return "Windows";
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    final class Linux implements Local, Any {

        private Linux() {}

        @Override
        public String getName() {
            return "Linux";
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    final class MacOs implements Local, Any {

        private MacOs() {}

        @Override
        public String getName() {
            return "Mac";
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    final class Bsd implements Any {

        private Bsd() {}

        @Override
        public String getName() {
            return "BSD";
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Solaris and the other System V derived Unix systems, such as AIX, that are handled alike.
     */
    final class Solaris implements Any {

        private final String name;

        private Solaris(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
