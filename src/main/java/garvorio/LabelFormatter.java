package garvorio;

public class LabelFormatter {

    /** An app label as shown: without surrounding blanks (also non-breaking ones). */
    public static String format(String label) {
        return label.replace('\u00a0', ' ').trim();
    }
}
