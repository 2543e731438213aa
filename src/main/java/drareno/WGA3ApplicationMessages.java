/*
 * Builds a Swing window that shows a list of device message codes as an HTML report, with German
 * or English headings chosen by a language number. The constructor stores the code list and the
 * language, then initUI lays out a read-only HTML pane in a scroll pane above a footer holding a
 * close button. buildHtml walks the codes in list order and turns each one into a MessageText
 * through getMessageText and getMessageText_Deutsch. Each MessageText then appends its own table
 * rows to one shared StringBuffer. Headings, appendix sentences, the title and the button caption
 * come from small helpers that read the language field, so language must be set before initUI
 * runs.
 */
package drareno;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The closing button only hides the frame, so this instance and its page, built once during
 * construction, stay alive and can be shown again with setVisible(true).
 */
public class WGA3ApplicationMessages extends JFrame {
    
    /**
     * Codes in display order. buildHtml reads them once during construction, so later changes to
     * the passed Vector do not change the page. A duplicated code is rendered twice, and a null
     * element fails when it is unboxed.
     */
    private Vector<Integer> messages;
    /**
     * Language selector: 1 gives German headings, title and button text, and any other value, for
     * example 0 or 2, gives English.
     */
    private int language;
    /**
     * Read-only pane that renders the string from buildHtml; it is the view of scrollpane.
     */
    private JEditorPane html;
    private JScrollPane scrollpane;
    private JPanel footer;
    private JButton button_close;
    
    /**
     * Both fields must be assigned before initUI, because initUI reads language for the title and
     * button caption and builds the page from messages straight away. A null messages vector fails
     * inside buildHtml, before the frame is complete.
     */
    public WGA3ApplicationMessages(Vector<Integer> messages, int language) {
        
        this.messages = messages;
        this.language = language;
        
        initUI();
        
    }
    
    /**
     * Builds the whole window in one pass at a fixed 800 by 600 size. The page is generated here
     * and is not rebuilt later.
     */
    private void initUI() {
        
        // Größe des Fensters
        setSize(800, 600);
        // Fenstertitel setzen
        setTitle(getTitleText());

        // HTML-JPane
        html = new JEditorPane();
        // The content type is set before setText so that the string is parsed as HTML instead of
        // being shown as raw tags.
        html.setContentType("text/html");
        // Read-only, so the user can select the report text but cannot change it.
        html.setEditable(false);
        scrollpane = new JScrollPane();
        // Adding the editor to the viewport makes it the scroll pane's view, so a long report
        // scrolls instead of growing the frame.
        scrollpane.getViewport().add(html);
        
        // footer
        footer = new JPanel();
        button_close = new JButton(getCloseText());
        // Hides the window on mouse press without disposing it, so its components and page stay in
        // memory for reuse.
        button_close.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                setVisible(false);
            }
        });
        footer.add(button_close);
        
        // A JFrame content pane uses BorderLayout by default, so the report fills the centre and
        // the footer with the button runs along the bottom edge.
        getContentPane().add(scrollpane, BorderLayout.CENTER);
        getContentPane().add(footer, BorderLayout.SOUTH);
        
        // The scroll and caret reset below only matters once content exists, so it must come after
        // this call.
        html.setText(buildHtml());
        // Scrolle an den Anfang (links oben) 
        try {
           // Any exception from these adjustments is swallowed, so the window is still built if
           // the reset fails. Caret position 0 puts the caret at the start of the document, which
           // the pane keeps in view.
           scrollpane.getHorizontalScrollBar().setValue(1);
           scrollpane.getVerticalScrollBar().setValue(1);
           html.setCaretPosition(0);
        } catch (Exception ex) {}
        // updateUI reinstalls the pane's look-and-feel delegate, which refreshes how the newly set
        // content is drawn.
        html.updateUI();
        
    }
    
    /**
     * Builds the full page as a two-column table. Its first row is empty and has height 0, and it
     * only fixes the column widths at 10% and 90% for every later row. After it comes one block of
     * rows per code. With an empty messages vector the result is a table that holds only that
     * width row, which shows as a blank white page.
     */
    private String buildHtml() {
        
        StringBuffer s = new StringBuffer();
        s.append("<HTML><BODY bgcolor=\"#FFFFFF\" text=\"#000000\">");
        s.append("<TABLE width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");

        // Initialisiere Breite der Spalten
        s.append("<TR height=\"0\">");
        s.append("<TD width=\"10%\">"); // Spalte für Nummer im gelben/roten Feld
        s.append("</TD>");
        s.append("<TD width=\"90%\">"); // Spalte für Name im gelben/roten Feld
        s.append("</TD>");
        s.append("</TR>");
        
        // Codes are rendered in the Vector's iteration order, and each MessageText appends to the
        // same buffer s, so the order of calls sets the page order. For example, codes [161, 35]
        // give a red leak-test block followed by a yellow O2-sensor warning.
        Iterator<Integer> i = messages.iterator();
        int msg;
        MessageText messageText;
        while (i.hasNext()) {
            // intValue unboxes the element. A null entry throws NullPointerException here and
            // aborts construction of the window.
            msg = i.next().intValue();
            // Every call creates a new MessageText, and nothing is cached between codes.
            messageText = getMessageText(msg, language);
            messageText.appendHtml(s);
        }
        
        s.append("</TABLE>");
        s.append("</BODY></HTML>");
                
        // Copies the buffer contents into a String for setText.
        return new String(s);
        
    }
    
    /**
     * Window title: language 1 gives the German title, and every other value reaches the English
     * one through the default branch.
     */
    private String getTitleText() {
        
        String ret;

        switch (language) {

            case 1:
                ret = "WGA 3 Meldungen";
                break;

            default:
                ret = "WGA 3 Messages";
                break;

        }

        return ret;

    }
    
    // Klasse für die Pufferung einer Texteinheit zu einer Meldung
    private class MessageText {
        
        /**
         * Chooses the background of the number and name cells: true gives COLOR_ERROR and false
         * gives COLOR_WARNING. In the table below, only codes 35, 601 and 602 are created with
         * false.
         */
        public boolean isError;
        /**
         * Printed as the bold number in the first column. It is always the requested ID, so the
         * grouped cases 150 to 160 still show their exact code.
         */
        public int msgCode;
        /**
         * name, erklaerung and abhilfe are inserted into the page without escaping, so the <br>
         * and &nbsp; sequences in them render as markup, and any literal < or & would be read as
         * HTML as well.
         */
        public String name;
        public String erklaerung;
        public String abhilfe;
        
        /**
         * Static fields are allowed in this inner class because they are compile-time String
         * constants.
         */
        public static final String COLOR_ERROR = "#ff0000";
        public static final String COLOR_WARNING = "#ffff00";
        
        /**
         * Stores the values without checks. A null string would appear as the text null, because
         * Java string concatenation writes null that way.
         */
        public MessageText(boolean isError, int code, String name, String erklaerung, String abhilfe) {
            this.isError = isError;
            this.msgCode = code;
            this.name = name;
            this.erklaerung = erklaerung;
            this.abhilfe = abhilfe;
        }
        
        // Hängt einen Abschnitt für diese Meldung seinem HTML-String an
        public void appendHtml(StringBuffer s) {
            
            // Linie trennen
            s.append("<TR height=1>");
            // A full-width black row one pixel high separates this message from whatever comes
            // before it, including the width row ahead of the first message.
            s.append("<TD colspan=2 height=1 bgcolor=\"#000000\"></TD>"); // gesamte Zeile
            s.append("</TR>");
            
            // Fehlercode
            s.append("<TR>");
            
            // The number cell and the name cell repeat the same colour choice, so an error gets
            // one red band across both columns and a warning gets one yellow band.
            if (isError) {
                s.append("<TD bgcolor=\"" + COLOR_ERROR + "\">"); // Spalte für Nummer im gelben/roten Feld
            } else {
                s.append("<TD bgcolor=\"" + COLOR_WARNING + "\">"); // Spalte für Nummer im gelben/roten Feld
            }
            s.append("<FONT face=\"Arial\" size=8>");
            // msgCode is an int and is written in decimal digits, for example 161.
            s.append("<B>" + msgCode + "</B>");
            s.append("</FONT>");
            s.append("</TD>");
            
            // Fehlername
            if (isError) {
                s.append("<TD bgcolor=\"" + COLOR_ERROR + "\">"); // Spalte für Name im gelben/roten Feld
            } else {
                s.append("<TD bgcolor=\"" + COLOR_WARNING + "\">"); // Spalte für Name im gelben/roten Feld
            }
            s.append("<FONT face=\"Arial\" size=8>");
            // The leading non-breaking space keeps a gap between the number cell and the name
            // text.
            s.append("<B>&nbsp;" + name + "</B>");
            s.append("</FONT>");
            s.append("</TD>");
            
            // Beschreibungs-Zeile
            s.append("</TR>");
            // A 4-pixel spacer across both columns comes first. It is followed by the explanation
            // row, whose empty first cell lines the text up under the name column.
            s.append("<TR height=4>");
            s.append("<TD colspan=2>"); // 2 Spalten verbinden
            s.append("</TD>");
            s.append("</TR>");
            s.append("<TR>");
            s.append("<TD>");
            s.append("</TD>");
            s.append("<TD align=left>"); // 2ter Spalte
            // The explanation block is the heading, then the message-specific erklaerung, then the
            // appendix from getErklaerungAnhang. Only the heading and the appendix depend on
            // language, and the appendix is the same for every code.
            s.append("<font face=\"Arial\"><B>" + getErklaerungTitel() + ":</B><BR>" + erklaerung + "<br><br>" + getErklaerungAnhang() + "</font>");
            s.append("</TD>");
            s.append("</TR>");
            
            // Abhilfe-Zeile
            s.append("<TR height=16>");
            // A 16-pixel spacer, taller than the one above, separates the explanation from the
            // remedy block.
            s.append("<TD colspan=2>"); // 2 Spalten verbinden
            s.append("</TD>");
            s.append("</TR>");
            s.append("<TR>");
            s.append("<TD>");
            s.append("</TD>");
            s.append("<TD align=left>"); // 2ter Spalte
            // Same layout as the explanation row, but built with getAbhilfeTitel and
            // getAbhilfeAnhang. The trailing breaks add space below the remedy text before the
            // closing spacer.
            s.append("<font face=\"Arial\"><B>" + getAbhilfeTitel() + ":</B><BR>" + abhilfe + "<br><br>" + getAbhilfeAnhang() + "</font><br><br>");
            s.append("</TD>");
            s.append("</TR>");
            
            // Abstand nach dieser Meldung
            s.append("<TR height=6>");
            // Final 6-pixel spacer. The next message's black separator row follows straight after
            // it.
            s.append("<TD colspan=2>"); // 2 Spalten verbinden
            s.append("</TD>");
            s.append("</TR>");
            
        }
    }
    
    // liefert den Textenstring eine Meldungs-Text-Pufferungsobjektes
    private MessageText getMessageText(int messageID, int language) {
    
        // When called from buildHtml, the language parameter shadows the field with the same
        // value.
        MessageText ret;

        // Both branches, case 1 and default, call getMessageText_Deutsch, so every language value
        // returns the same message table.
        switch (language) {

            case 1:
                ret = getMessageText_Deutsch(messageID);
                break;

            default:
                ret = getMessageText_Deutsch(messageID);
                break;

        }

        return ret;
        
    }
    
    /**
     * Maps one code to its texts through a switch. Each case builds a new MessageText with
     * messageID as msgCode, and any code not listed falls to default, so the result is never null.
     * For example, 999 gives a red block titled Fehler with the generic service-personnel texts.
     */
    private MessageText getMessageText_Deutsch(int messageID) {
    
        MessageText ret;
    
        switch (messageID) {

            case 1:
                // Codes 1, 2, 46 and 100 share the same firmware-reload remedy and differ only in
                // name and explanation.
                ret = new MessageText(true, messageID, "ERR_DATLESEN", "Cannot read file | Filename", "Bitte versuchen Sie erneut, die Firmware zu laden. ");
                break;
            case 2:
                ret = new MessageText(true, messageID, "ERR_PARA", "invalid number of parameters | DN | PTitel", "Bitte versuchen Sie erneut, die Firmware zu laden. ");
                break;

            case 35:
                // Built with isError false, so it renders with the yellow warning colour.
                ret = new MessageText(false, messageID, "WARNING_O2_SENSOR", "O2-Sensor Verschleissgrenze bald erreicht.<br>" +
                                                                  "Spannungsgrenze unterschritten: 7,5 mV: 7.5 mV<br>" +
                                                                  "Rufen Sie ggf. die Hotline an:<br>" +
                                                                  "Bestellen Sie einen neuen O2-Sensor. ",
                                                  "Tauschen Sie den O2-Sensor aus:<br>" +
                                                  "O2-Sensor wechsel:<br>" +
                                                  "- Handbuch beachten!<br>" +
                                                  "- Die komplette Station herunterfahren und am Hauptschalter ausschalten<br>" +
                                                  "- Die Schraube lösen.<br>" +
                                                  "- Das Kabel abziehen.<br>" +
                                                  "- Tauschen Sie den O2-Sensor aus.<br>" +
                                                  "- Das Kabel anstecken.<br>" +
                                                  "- Die Schraube festdrehen.<br>" +
                                                  "- Die komplette Station wieder anschalten / hochfahren.<br>" +
                                                  "- Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>" +
                                                  "Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden.<br>" +
                                                  "- Der Sauerstoffsensor benötigt nach dem Auspacken bis zu 4 Stunden, um die benötigten Spannungswerte zu liefern. ");
                break;
            case 45:
                ret = new MessageText(true, messageID, "ERR_BENZ_KALI", "Erforderlich: Kalibrierung erforderlich", "Führen Sie eine Kalibrierung durch. ");
                break;
            case 46:
                ret = new MessageText(true, messageID, "ERR_VIBLOCK_LESEN", "error reading VI-Block | Nummer", "Bitte versuchen Sie erneut, die Firmware zu laden. ");
                break;
            case 100:
                ret = new MessageText(true, messageID, "ERR_MGE_NO_MEMORY", "lack of memory", "Bitte versuchen Sie erneut, die Firmware zu laden. ");
                break;

            // Messbank von WGA3 ausgehend
            case 110:
                // Codes 110 to 195 sit under the measuring-bank heading above, and most of their
                // name strings carry a symbolic error identifier.
                ret = new MessageText(true, messageID, "ERR_MB_NULLGAS_ZU_LANGE", "Nullgas hat zu lange gedauert", "- Aktivkohlefilter in der Abgasmesszelle erneuern. (falls erforderlich)<br>- Werkstatt bzw. Räume gut belüften<br>- Im Wartungs-Bereich einen HC-Rückstandstest machen");
                break;
            case 146:
                ret = new MessageText(true, messageID, "ERR_MB_ZERO_CAL", "Incorrect zero calibration while perfoming command", "- Tauschen Sie den O2-Sensor aus<br>" +
                                                                                   "- Führen Sie einen HC-Rückstandstest durch");
                break;
            case 149:
                ret = new MessageText(true, messageID, "ERR_MB_O2_DATA. Messbankfehler: O2 data fault. ", "Fehler: O2-Sensor verschlissen", "Führen Sie einen HC-Rückstandstest durch.<br><br>" +
                                                                                          "Tauschen Sie den O2-Sensor aus:<br>" +
                                                                                          "- Handbuch beachten !<br>" +
                                                                                          "- Die komplette Station herunterfahren und am Hauptschalter ausschalten.<br>" +
                                                                                          "- Die Schraube lösen.<br>" +
                                                                                          "- Das Kabel abziehen.<br>" +
                                                                                          "- Tauschen Sie den O2-Sensor aus.<br>" +
                                                                                          "- Das Kabel anstecken.<br>" +
                                                                                          "- Die Schraube festdrehen.<br>" +
                                                                                          "- Die komplette Station wieder anschalten / hochfahren.<br>" +
                                                                                          "- Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>" +
                                                                                          "&nbsp;&nbsp;Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden.<br>" +
                                                                                          "- Der Sauerstoffsensor benötigt nach dem Auspacken bis zu 4 Stunden, um die benötigten Spannungswerte zu liefern. ");
                break;
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160: // Messbankfehler
                // Codes 150 to 160 fall through to one shared entry. For example, 153 and 158 show
                // identical texts and differ only in the printed number.
                ret = new MessageText(true, messageID, "ERR_MB_...", "Messbankfehler: HC, CO, CO2 oder NOx. Data-, Span- oder Zero- Fehler", "Messbank defekt.<br>" +
                                                                                            "Führen Sie einen HC-Rückstandstest durch. ");
                break;
                
            // From here on, several entries use a readable German title as name instead of a
            // symbolic identifier. Codes 161 and 540 share the same name.
            case 161:
                ret = new MessageText(true, messageID, "Lecktest nicht bestanden", "Der Lecktest (Dichtheitsprüfung) erkannte ein Leck.<br>- Die Entnahmesonde wurde nicht abgedichtet.<br>" +
                                                                 "- Die Lecktestabdichtung ist undicht oder nicht dicht montiert.<br>" +
                                                                 "- Undichtigkeit im Entnahmeschlauch.<br>" +
                                                                 "- Der Schlauch bzw. Filter ist nicht auf die Abgas-Messzelle aufgesteckt.<br>" +
                                                                 "- Defekt bzw. Undichtigkeit innerhalb der WGA&nbsp;3. ",
                                                "- Führen Sie den Lecktest durch:<br>&nbsp;&nbsp;Im Wartungsbereich kann der Lecktest manuell wiederholt werden.<br>" +
                                                "- Filter dicht montieren oder evtl. austauschen.<br>" +
                                                "- Lecktestabdichtung prüfen / erneuern.<br>" +
                                                "- Leck suchen !Entnahmeschlauch Stück für Stück abdrücken.<br>" +
                                                "- Bei Defekt innerhalb der WGA&nbsp;3 die Hotline anrufen.<br><br>" +
                                                "Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden. ");
                break;
            case 162:
                ret = new MessageText(true, messageID, "Fehler: Durchfluß Kalibrierung", "- Schlauch abgequetscht?<br>" +
                                                                  "- Verschmutzter Eingangsfilter?<br>" +
                                                                  "- Verschmutzte Filtereinheit (Grob- und Feinfilter) an der Rückwand der WGA&nbsp;3. ",
                                                "- Quetschungen des Schlauches entfernen (Fuß, Reifen).<br>" +
                                                "- Schlauch auf Knicke prüfen.<br>" +
                                                "- Eingangsfilter prüfen / reinigen.<br>" +
                                                "- Filtereinheit prüfen / tauschen.<br>" +
                                                "- Schlauch vom Messgerät entfernen und entgegen der Saugrichtung mit Druckluft ausblasen. ");
                break;
            case 164:
                ret = new MessageText(true, messageID, "ERR_MB_OUT_FLOW. error in measuring bank: Out-flow fault", "Fehler: Durchfluss<br>" +
                                                                     "Prüfen Sie, ob der Abluftausgang der WGA&nbsp;3 frei ist.<br>" +
                                                                     "Führen Sie einen Lecktest durch als Pumpentest.<br>" +
                                                                     "Starten Sie die Messung erneut. ",
                                                "Kondenswasserschlauch auf Durchgang prüfen. ");
                break;
            case 166:
                ret = new MessageText(true, messageID, "ERR_MB_O2_SENSOR", "O2-Sensor verschlissen. ", "Tauschen Sie den O2-Sensor aus:<br>- Handbuch beachten !<br>" +
                                                                 "- Die komplette Station herunterfahren und am Hauptschalter ausschalten.<br>" +
                                                                 "- Die Schraube lösen.<br>" +
                                                                 "- Das Kabel abziehen.<br>" +
                                                                 "- Tauschen Sie den O2-Sensor aus.<br>" +
                                                                 "- Das Kabel anstecken.<br>" +
                                                                 "- Die Schraube festdrehen.<br>" +
                                                                 "- Die komplette Station wieder anschalten / hochfahren.<br>" +
                                                                 "- Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>" +
                                                                 "&nbsp;&nbsp;Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden.<br>" +
                                                                 "- Der Sauerstoffsensor benötigt nach dem Auspacken bis zu 4 Stunden, um die benötigten Spannungswerte zu liefern. ");
                break;
            case 167:
                ret = new MessageText(true, messageID, "ERR_MB_NOX_SENSOR", "Fehler: NOx. error in measuring bank: New NOx sensor required. ", "Tauschen Sie den NOx Sensor. ");
                break;
            case 168:
                // Repeats the texts of case 162 word for word as a separate literal, so editing
                // one entry leaves the other unchanged.
                ret = new MessageText(true, messageID, "Fehler: Durchfluß Kalibrierung", "- Schlauch abgequetscht?<br>" +
                                                                  "- Verschmutzter Eingangsfilter?<br>" +
                                                                  "- Verschmutzte Filtereinheit (Grob- und Feinfilter) an der Rückwand der WGA&nbsp;3. ",
                                                "- Quetschungen des Schlauches entfernen (Fuß, Reifen).<br>" +
                                                "- Schlauch auf Knicke prüfen.<br>" +
                                                "- Eingangsfilter prüfen / reinigen.<br>" +
                                                "- Filtereinheit prüfen / tauschen.<br>" +
                                                "- Schlauch vom Messgerät entfernen und entgegen der Saugrichtung mit Druckluft ausblasen. ");
                break;
            case 172:
                // Cases 172, 173 and 195 share the same remedy text and differ only in name and
                // explanation.
                ret = new MessageText(true, messageID, "ERR_MB_PRESS_1_HIGH", "Lecktest : Druck nach Druckaufbau zu gross. ", "Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>" +
                                                                   "Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden. ");
                break;
            case 173:
                ret = new MessageText(true, messageID, "ERR_MB_PRESS_DIF", "Lecktest : Zu starker Druckabfall; undicht. ", "Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>" +
                                                                 "Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden. ");
                break;
            case 195:
                ret = new MessageText(true, messageID, "ERR_MB_LECK_ABLAUF", "Lecktest : Fehler", "Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>" +
                                                                "Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden. ");
                break;

            // Wartung erforderlich: Kalibrierung
            case 522:
                // Created with isError true despite its maintenance heading, so it renders red.
                ret = new MessageText(true, messageID, "Wartung erforderlich: Kalibrierung 3Gas", "- Frist abgelaufen.<br>" +
                                                                 "- Routinemäßige Wartungs-Arbeiten müssen durchgeführt und bestätigt werden.<br>" +
                                                                 "- Manipulation der Uhrzeit oder des Datums des Gerätes. ",
                                                "- Im Wartungs-Menü bei Wartungs-Info die Fälligkeits-Daten prüfen.<br>" +
                                                "- Uhrzeit und Datum des PC prüfen.<br>" +
                                                "- Routinemäßige Wartungsarbeiten müssen durchgeführt und bestätigt werden.<br>" +
                                                "- Bei der jährlichen Wartung eine Kalibrierung der Messbank durchführen.<br>" +
                                                "&nbsp;&nbsp;Handbuch beachten!<br>" +
                                                "- Sollte die Wartung vor Ablauf der Fälligkeit angezeigt werden, müssen Uhrzeit und Datum der Messzelle geprüft werden. ");
                break;

            // Wartungsmeldungen
            case 530:
                // Created with isError true and renders red, while 601 below, with the same name
                // and explanation, is a yellow warning.
                ret = new MessageText(true, messageID, "Kleine Wartung ist bald erforderlich", "Kleine Wartung ist bald erforderlich. ", "Bitte führen Sie eine kleine Wartung durch. ");
                break;
            case 540:
                ret = new MessageText(true, messageID, "Lecktest nicht bestanden", "Lecktest erforderlich. ", "- Dichtung wieder entfernen.<br>" +
                                                              "- Abgasschlauch und Abgassonde auf Dichtheit prüfen.<br>" +
                                                              "- Undichte Stelle abdichten.<br>" +
                                                              "- Schlauchlänge prüfen (ca. 8m).<br>" +
                                                              "- Ein Lecktest muss durchgeführt und erfolgreich bestanden werden.<br>" +
                                                              "&nbsp;&nbsp;Im Wartungsbereich Otto kann der Lecktest manuell durchgeführt werden. ");
                break;
            case 541:
                ret = new MessageText(true, messageID, "Abgleichfehler HC", "Nullgas-Justierung nicht erfolgreich.<br>" +
                                                            "- Restgase oder HC-Rückstände befinden sich beim Nullabgleich bzw. HC-Rückstandstest in der Messkammer.<br>" +
                                                            "- Zuviel Kraftstoffdämpfe (Kohlenwasserstoffe) im Prüfraum.<br>" +
                                                            "- Wasser- bzw Gas-Schläuche sind nicht oder falsch angebracht.<br>" +
                                                            "&nbsp;&nbsp;Handbuch beachten!<br>" +
                                                            "- Verschmutzung oder Defekt der WGA&nbsp;3. ",
                                                "- Mehrmals eine neue Messung starten.<br>" +
                                                "&nbsp;&nbsp;(Die Messkammern ausreichend mit Frischluft beströmen)<br>" +
                                                "&nbsp;&nbsp;Im Wartungs-Bereich einen HC-Rückstandstest machen.<br>" +
                                                "- Werkstatt bzw. Räume gut belüften.<br>" +
                                                "- Schläuche kontrollieren / reinigen. ");
                break;
            case 542:
                ret = new MessageText(true, messageID, "Nullgas-Justierung war nicht erfolgreich", "Erforderlich: Nullgasabgleich", "Im Wartungs-Bereich einen HC-Rückstandstest machen. ");
                break;
            case 543:
                ret = new MessageText(true, messageID, "Pumpe steht", "Pumpe steht. ", "Prüfen Sie, ob der Abluftausgang der WGA&nbsp;3 frei ist. Führen Sie einen Lecktest durch als Pumpentest. Starten Sie die Messung erneut. ");
                break;
                
            // Kommunikationsfehler mit der WGA 3
            case 600:
                // Covers a lost connection to the device. The remedy is a checklist of connection
                // checks joined with <br>.
                ret = new MessageText(true, messageID, "Verbindungsfehler", "Verbindung verloren. Kommunikation zur WGA&nbsp;3 ist abgebrochen. ", "- WGA&nbsp;3 nicht eingeschaltet oder keine Stromversorgung<br>" +
                                                    "- Gerät in Funkreichweite?<br>" +
                                                    "- Metallene Hindernisse zwischen Gerät und Tester?<br>" +
                                                    "- BT (Bluetooth) am Laptop ausgeschaltet?<br>" +
                                                    "- Stecker vom BT Adapter aus der PC-Buchse gerutscht?<br>" +
                                                    "- Kontroll-Lampe am Gerät leuchtet blau?<br>" +
                                                    "Durchgeführte Aktion wiederholen");
                break;
            
            case 601:
                // 601 and 602 are created with isError false and render yellow.
                ret = new MessageText(false, messageID, "Kleine Wartung ist bald erforderlich", "Kleine Wartung ist bald erforderlich", "Kleine Wartung");
                break;
            case 602:
                ret = new MessageText(false, messageID, "Prüfgas-Justierung bald erforderlich / Große Wartung", "Prüfgas-Justierung bald erforderlich / Große Wartung", "Führen Sie eine Kalibrierung durch");
                break;
            
            // Allgemeine Fehlercodes
            default:
                // Fallback for every code not listed above, including 0 and negative values. It
                // ensures appendHtml always receives an object to read from.
                ret = new MessageText(true, messageID, "Fehler", "Zur Behebung dieses Fehlers müssen Teile ausgetauscht oder Abgleiche durchgeführt&nbsp;werden, die nur von qualifiziertem Service-Personal erbracht werden&nbsp;können. ",
                                                "Dieser&nbsp;Fehler kann nicht vom&nbsp;Bediener behoben&nbsp;werden.<br>Bitte starten Sie das komplette System&nbsp;neu. ");
                break;
                
        }

        return ret;
        
    }
    
    // Texte für die Fehlermeldungs-Beschreibungen
    private String getErklaerungTitel() {
    
        String ret;
    
        // Only language 1 selects German, and all other values produce the English heading.
        if (language == 1) {
            ret = "Erklärung / Mögliche&nbsp;Ursachen";
        } else {
            ret = "explanation / possible&nbsp;causes";
        }
        
        return ret;
        
    }
    
    private String getErklaerungAnhang() {
    
        // Added below every message's explanation, whatever the code.
        String ret;

        if (language == 1) {
            // The German and English variants are HTML fragments and keep &nbsp; to stop breaks
            // between the marked words.
            ret = "Die Messgenauigkeit der&nbsp;Abgasmesszelle ist nicht gewährleistet.<br>Der&nbsp;Fehler muss behoben werden.";
        } else {
            ret = "The measuring accuracy of the exhaust-gas measurement cell is not&nbsp;guaranteed.<br>The fault must be&nbsp;rectified.";
        }

        return ret;

    }
    
    private String getAbhilfeTitel() {
    
        String ret;

        // Heading of the remedy block, chosen by the same rule: 1 gives German, anything else
        // gives English.
        if (language == 1) {
            ret = "Mögliche Abhilfen";
        } else {
            ret = "possible remedies";
        }

        return ret;
        
    }
    
    private String getAbhilfeAnhang() {
    
        String ret;

        // Added under every remedy text whatever the code. Only the German variant uses &nbsp; to
        // keep word pairs on one line.
        if (language == 1) {
            ret = "Wenn die vorgeschlagenen Aktionen nicht zum Erfolg&nbsp;führen, muss der&nbsp;Fehler durch qualifiziertes Service-Personal behoben&nbsp;werden.<br>Rufen&nbsp;Sie in diesem Fall bitte die&nbsp;Hotline&nbsp;an. ";
        } else {
            ret = "If the actions suggested do not prove successful, then the fault must be rectified by a qualified service employee.<br>Please call the Hotline in this event.";
        }

        return ret;

    }
    
    private String getCloseText() {
        
        String ret;

        // Button caption. initUI reads it while building the footer, so it follows the language
        // value set in the constructor.
        if (language == 1) {
            ret = "Schließen";
        } else {
            ret = "Close";
        }

        return ret;

    }
    
}
