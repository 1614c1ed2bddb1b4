package helper.text.string.builder;

public class TextBuilder {

    /** A new StringBuilder that holds text, for the caller to append to. */
    public static StringBuilder startWith(String text) {

        return new StringBuilder(text);
    }
}
