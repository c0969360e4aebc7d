/*
 * Formats each array of strings as one delimited line and writes it to a PrintWriter wrapped
 * around the given Writer. The defaults are a comma separator, double-quote quoting with quotes
 * doubled inside fields, and a newline ending.
 */
package app.util;

import java.io.PrintWriter;
import java.io.Writer;

public class CsvWriter {
    private PrintWriter printWriter;
    private char separator;
    private char quoteChar;
    private char escapeChar;
    private String lineEnd;

    public void close() {
        this.printWriter.flush();
        this.printWriter.close();
    }

    /** Zusammenflicken aller separierten Strings zu einer CSV-Zeile <BR> wie etwa 'Apfel', 'Banane', 'Birne', 'Melone',
     * 'Ketchup', 'Eki',
     * 'Hageldorn', 'Affe' */
    public void writeNext(String[] values) {
        // A null row writes nothing, not even the line end.
        if (values == null) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i != 0) {
                stringBuffer.append(this.separator);
            }
            String str = values[i];
            // A null field leaves an empty slot with no quote marks, unlike an empty string, which
            // writes two quote characters.
            if (str != null) {
                // A zero quote or escape character switches that feature off.
                if (this.quoteChar != 0) {
                    stringBuffer.append(this.quoteChar);
                }
                for (int j = 0; j < str.length(); j++) {
                    char charAt = str.charAt(j);
                    // When an escape character is set, both quote and escape characters get it
                    // prepended; with the defaults, the value a"b is written as "a""b".
                    if (this.escapeChar == 0 || charAt != this.quoteChar) {
                        char c = this.escapeChar;
                        if (c == 0 || charAt != c) {
                            stringBuffer.append(charAt);
                        } else {
                            stringBuffer.append(this.escapeChar);
                            stringBuffer.append(charAt);
                        }
                    } else {
                        stringBuffer.append(this.escapeChar);
                        stringBuffer.append(charAt);
                    }
                }
                if (this.quoteChar != 0) {
                    stringBuffer.append(this.quoteChar);
                }
            }
        }
        stringBuffer.append(this.lineEnd);
        this.printWriter.write(stringBuffer.toString());
    }

    public CsvWriter(Writer writer) {
        this(writer, ',', '\"', '\"', "\n");
    }

    public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar, String lineEnd) {
        this.printWriter = new PrintWriter(writer);
        this.separator = separator;
        this.quoteChar = quoteChar;
        this.escapeChar = escapeChar;
        this.lineEnd = lineEnd;
    }
}
