// Stand-in for the lookup where the code keeps its own strings. It holds none of them: a run
// supplies string n as the system property "support.strings.n", and a number it lacks gives null.
package support.strings;

public final class StringLookup {
    private StringLookup() {
    }

    public static String get(int number) {
        return System.getProperty("support.strings." + number);
    }
}
