/*
 * Reports this component's name and fixed version, major 4, minor "0", build 579, in several
 * string forms. Run from the command line, it prints either a one-line description or two build
 * properties.
 */
package com.prilavia.nvx.rumi.ods;

public class Version {
    public final String getComponentName() {
        return "nvx-rumi-ods";
    }

    public final int getMajorVersion() {
        return 4;
    }

    public final String getMinorVersion() {
        return "0";
    }

    public final int getBuildNumber() {
        return 579;
    }

    public final String getReleaseVersion() {
        // Joins major and minor with a dot, giving "4.0"; getFullVersion then appends the build,
        // giving "4.0.579".
        return getMajorVersion() + "." + getMinorVersion();
    }

    public final String getFullVersion() {
        return getReleaseVersion() + "." + getBuildNumber();
    }

    public final String getComponentString() {
        // Yields "nvx-rumi-ods v4.0 (build 579)"; the short form below yields
        // "nvx-rumi-ods-4.0.579".
        return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")";
    }

    public final String getComponentStringShort() {
        return getComponentName() + "-" + getFullVersion();
    }

    public Version() {
    }

    public Version(String[] args) {
        // Accepts either no arguments or exactly one argument equal to -forbuild, ignoring case;
        // anything else throws before any output.
        if (args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0))
            throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");

        // After the check above, one argument can only be -forbuild, so this prints key=value
        // lines such as build.version=4.0.579.
        if (args.length == 1) {
            System.out.println("build.version=" + getFullVersion());
            System.out.println("build.releaseversion=" + getReleaseVersion());
        } else {
            System.out.println(getComponentString());
        }
    }

    public static void main(final String[] args) {
        new Version(args);
    }

}
