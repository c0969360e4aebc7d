package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
    private boolean headerSkipped;
    private boolean hasMoreLines;
    private BufferedReader reader;
    private char separator;
    private char quoteChar;
    private int skipLines;

    /** Liest den nächsten Line aus der CSV Datei ohne ihn zu verarbeiten (duh) */
    private String readNextLine() throws IOException {
        // The first skipLines lines are discarded exactly once, before the first returned line.
        if (!this.headerSkipped) {
            for (int i = 0; i < this.skipLines; i++) {
                this.reader.readLine();
            }
            this.headerSkipped = true;
        }
        String readLine = this.reader.readLine();
        if (readLine == null) {
            this.hasMoreLines = false;
        }
        // Once end of input is reached, hasMoreLines stays false and every later call returns
        // null.
        if (!this.hasMoreLines) {
            return null;
        }
        return readLine;
    }

    /** Zerlegt eine Zeile anhand des Trennzeichens in Felder; Felder in Anführungszeichen dürfen
     * <BR>Trennzeichen und Zeilenumbrüche enthalten */
    private String[] parseLine(String line) throws IOException {
        // Parses one record, e.g. a,"b,c",d gives [a, b,c, d]. An empty line gives one empty
        // field.
        if (line == null) {
            return null;
        }
        /** Enthält die durch Komma "," getrennten Resultate des Strings */
        ArrayList arrayList = new ArrayList();
        /** Hilfsvariable, um Teile des Strings zu sammeln */
        StringBuffer stringBuffer = new StringBuffer();
        boolean inQuotes = false;
        do {
            /** weitere Schleife, sammelt weiter Daten des Strings ein */
            if (inQuotes) {
                stringBuffer.append("\n");
                line = readNextLine();
                // End of input inside an open quote ends the record with the text collected so
                // far.
                if (line == null) {
                    break;
                }
            }

            /** Jedes Zeichen des Strings wird einzeln durchiteriert und zusammengeflickt. Wird ein Komma gefunden, so
             *  wird
             *  der aktuelle Zeichensatz in arrayList gepusht und wird weiter gesammelt. Komma fungiert als normales
             *  Zeichen wenn am Anfang und am Ende des Strings Anführungszeichen sind , etwa "Apfelntartche, 5 Stück"
             * ........ */
            for (int i = 0; i < line.length(); i++) {
                char charAt = line.charAt(i);
                if (charAt == this.quoteChar) {
                    // Inside quotes a doubled quote stands for one literal quote, so "a""b" gives
                    // a"b.
                    if (inQuotes && line.length() > i + 1 && line.charAt(i + 1) == this.quoteChar) {
                        stringBuffer.append(line.charAt(i + 1));
                        i++;
                    } else {
                        boolean toggled = !inQuotes;
                        if (i > 2 && line.charAt(i - 1) != this.separator && line.length() > i + 1 && line.charAt(i + 1) != this.separator) {
                            stringBuffer.append(charAt);
                        }
                        inQuotes = toggled;
                    }
                } else if (charAt == this.separator && !inQuotes) {
                    arrayList.add(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                } else {
                    stringBuffer.append(charAt);
                }
            }
        } while (inQuotes);
        // The last field has no separator after it, so it is added here.
        arrayList.add(stringBuffer.toString());

        return (String[]) arrayList.toArray(new String[0]);
    }

    /** Schließt..der reader! */
    public void close() throws IOException {
        this.reader.close();
    }

    /**
     * Returns null once the input is exhausted. One call may use several lines when a quoted field
     * spans them.
     */
    public String[] readNext() throws IOException {
        String[] fields;
        String line = readNextLine();
        if (this.hasMoreLines) {
            fields = parseLine(line);
        } else {
            fields = null;
        }
        return fields;
    }

    public CsvReader(Reader reader) {
        // Defaults are a comma separator, a double quote and no skipped lines.
        this(reader, ',', '\"', 0);
    }

    public CsvReader(Reader reader, char separator, char quoteChar, int skipLines) {
        this.hasMoreLines = true;
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quoteChar = quoteChar;
        this.skipLines = skipLines;
    }
}
