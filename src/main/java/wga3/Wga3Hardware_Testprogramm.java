/*
 * Swing test window that opens a Bluetooth serial connection to a Wga3Hardware object and lets the
 * user pick one of its commands by hex code from a combo box. The user fills in up to nine typed
 * parameter fields, and each call, its result and its elapsed time are appended to a text log that
 * can be cleared or saved to a file. Choosing a command makes actionPerformed parse the code from
 * the item text and call updateParameterWindow, which uses setFieldProperties to label, enable or
 * disable each fixed input slot and to record the active names in paramNames. Pressing the run
 * button reads only the slots whose name is set, validates them, and dispatches through
 * performFunctionCall to the matching hardware method, bracketed by logStart and logEnd or
 * logException, which share benchStart for timing. The connection is opened in the constructor
 * before the interface is built, and it is closed when the window closes.
 */
package wga3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

/**
 * The frame is its own listener for the function combo box and the three buttons, so
 * actionPerformed tells events apart by comparing the event source with those fields.
 */
public class Wga3Hardware_Testprogramm extends JFrame implements ActionListener
{
    /**
     * Starting folder for the save dialog, taken from the working directory when the interface is
     * built.
     */
    private File currentDir;
    /**
     * One chooser is reused for every save, so it reopens in the folder of the previous save.
     */
    private JFileChooser chooser;
    /**
     * Grid panel holding the function selector, the nine label and editor rows and the run button.
     */
    private Container callerBox;
    private Container resultBox;
    private Container footerBox;
    /**
     * The frame's own content pane, split into caller, result and footer areas.
     */
    private Container windowBox;
    /**
     * Log area that every log method appends to; saveDocument writes its whole text out.
     */
    private JTextArea output;
    /**
     * Its items start with "0x" and two hex digits; actionPerformed reads those digits as the
     * function code.
     */
    private JComboBox comboFn;
    private JButton runButton;
    private JButton clearButton;
    private JButton saveButton;

    /**
     * Number of parameter slots: slot 0 is the check box, slot 1 the enum combo box, slots 2 to 5
     * the integer fields and slots 6 to 8 the string fields.
     */
    private static final int PARAM_COUNT = 9;

    /**
     * Opens the hardware connection first and builds the window only if that succeeds; any
     * exception reaches the caller and no frame is created.
     */
    public Wga3Hardware_Testprogramm() throws Exception
    {
        // The text is used twice, as the second SerialPortInfo argument and inside the btspp URL
        // below.
        String connect_param = "0012F30CCD6E";
        String[] params = new String[1];
        // Bluetooth serial-port-profile URL on channel 1, with authentication, master role and
        // encryption all switched off.
        params[0] = "btspp://" + connect_param + ":1;authenticate=false;master=false;encrypt=false" ;
        SerialPortInfo spi = new SerialPortInfo(8, connect_param, params, BluetoothCommunicationDriver.class);
        // The hardware field already holds an object here, because Java runs field initializers
        // before the constructor body.
        hardware.openWga3_Serial(spi);
        hardware.setDebugCommunicationLog(true);
        // Must come after the connection is opened, since the window's actions call the hardware
        // directly.
        createUserInterface();
    }

    /**
     * Active parameter names by slot; a null entry marks the slot unused, and performFunctionCall
     * then leaves that parameter at its default.
     */
    private String[] paramNames = new String[PARAM_COUNT];
    /**
     * Parallel to enumValues: entry n is the text shown at index n of editEnumParam1.
     */
    private String[] enumLabels = null;
    /**
     * Protocol value sent for the enum item at the same index; for example, picking "Continue" for
     * 0x16 selects index 3, which gives 0x04.
     */
    private int[] enumValues = null;
    /**
     * One label per slot; it shows the parameter name or "[not used]".
     */
    private JLabel[] paramLabels = new JLabel[PARAM_COUNT];
    private JCheckBox editBoolParam1 = null;
    private JComboBox editEnumParam1 = null;
    private JTextField editIntParam1 = null;
    private JTextField editIntParam2 = null;
    private JTextField editIntParam3 = null;
    private JTextField editIntParam4 = null;
    private JTextField editStrParam1 = null;
    private JTextField editStrParam2 = null;
    private JTextField editStrParam3 = null;
    /**
     * Created with two null arguments; the connection is opened later, in the constructor.
     */
    private Wga3Hardware hardware = new Wga3Hardware(null, null);

    /**
     * Configures the nine slots for one command: a slot n is active only when labels has at least
     * n+1 entries and labels[n] is non-null. For an active slot 1, texts and values are parallel
     * arrays of combo entries and protocol values; they are read only in that case, so they may be
     * null otherwise. When slot 1 is active, texts must be non-empty and values at least as long
     * as texts.
     */
    private void setFieldProperties(String[] labels, String[] texts, int[] values)
    {
    	// All names are cleared first, so no slot keeps a name from the previously chosen command.
    	for (int n = 0; n < PARAM_COUNT; n++) {
    		paramNames[n] = null;
    	}
    	// The enum arrays are dropped too and are rebuilt only if slot 1 is active below.
    	enumLabels = null;
    	enumValues = null;
        // Slot 0, the boolean check box, is enabled only when the first label is set.
        if ((labels.length >= 1) && (labels[0] != null)) {
            paramNames[0] = labels[0];
            paramLabels[0].setText(paramNames[0]);
            editBoolParam1.setBackground(Color.white);
            editBoolParam1.setEnabled(true);
        } else {
            paramLabels[0].setText("[not used]");
            editBoolParam1.setBackground(Color.lightGray);
            editBoolParam1.setEnabled(false);
        }
        // Slot 1 holds the enum choice; for example, the labels {null, "command"} activate only
        // this slot.
        if ((labels.length >= 2) && (labels[1] != null)) {
            paramNames[1] = labels[1];
            paramLabels[1].setText(paramNames[1]);
            // Old entries are removed before the new command's list is added, so items never pile
            // up across commands.
            editEnumParam1.removeAllItems();
            int n;
            int enumItemCount;
            // The item count comes from texts; values is indexed with the same n, so it must not
            // be shorter.
            enumItemCount = texts.length;
            enumLabels = new String[enumItemCount];
            enumValues = new int[enumItemCount];
            for (n = 0; n < enumItemCount; n++) {
                enumLabels[n] = texts[n];
                enumValues[n] = values[n];
                editEnumParam1.addItem(enumLabels[n]);
            }
            // Preselects the first entry, so performFunctionCall sees a valid index unless the
            // list was left empty.
            editEnumParam1.setSelectedIndex(0);
        } else {
            paramLabels[1].setText("[not used]");
            // The combo box is only emptied here, not disabled; with paramNames[1] null its
            // selection is never read.
            editEnumParam1.removeAllItems();
        }
        // Slots 2 to 8 repeat the same pattern for the four integer fields and the three string
        // fields, with a white background when active and light gray when unused.
        if ((labels.length >= 3) && (labels[2] != null)) {
            paramNames[2] = labels[2];
            paramLabels[2].setText(paramNames[2]);
            editIntParam1.setBackground(Color.white);
            editIntParam1.setEnabled(true);
        } else {
            paramLabels[2].setText("[not used]");
            editIntParam1.setBackground(Color.lightGray);
            editIntParam1.setEnabled(false);
        }
        if ((labels.length >= 4) && (labels[3] != null)) {
            paramNames[3] = labels[3];
            paramLabels[3].setText(paramNames[3]);
            editIntParam2.setBackground(Color.white);
            editIntParam2.setEnabled(true);
        } else {
            paramLabels[3].setText("[not used]");
            editIntParam2.setBackground(Color.lightGray);
            editIntParam2.setEnabled(false);
        }
        if ((labels.length >= 5) && (labels[4] != null)) {
            paramNames[4] = labels[4];
            paramLabels[4].setText(paramNames[4]);
            editIntParam3.setBackground(Color.white);
            editIntParam3.setEnabled(true);
        } else {
            paramLabels[4].setText("[not used]");
            editIntParam3.setBackground(Color.lightGray);
            editIntParam3.setEnabled(false);
        }
        if ((labels.length >= 6) && (labels[5] != null)) {
            paramNames[5] = labels[5];
            paramLabels[5].setText(paramNames[5]);
            editIntParam4.setBackground(Color.white);
            editIntParam4.setEnabled(true);
        } else {
            paramLabels[5].setText("[not used]");
            editIntParam4.setBackground(Color.lightGray);
            editIntParam4.setEnabled(false);
        }
        if ((labels.length >= 7) && (labels[6] != null)) {
            paramNames[6] = labels[6];
            paramLabels[6].setText(paramNames[6]);
            editStrParam1.setBackground(Color.white);
            editStrParam1.setEnabled(true);
        } else {
            paramLabels[6].setText("[not used]");
            editStrParam1.setBackground(Color.lightGray);
            editStrParam1.setEnabled(false);
        }
        if ((labels.length >= 8) && (labels[7] != null)) {
            paramNames[7] = labels[7];
            paramLabels[7].setText(paramNames[7]);
            editStrParam2.setBackground(Color.white);
            editStrParam2.setEnabled(true);
        } else {
            paramLabels[7].setText("[not used]");
            editStrParam2.setBackground(Color.lightGray);
            editStrParam2.setEnabled(false);
        }
        if ((labels.length >= 9) && (labels[8] != null)) {
            paramNames[8] = labels[8];
            paramLabels[8].setText(paramNames[8]);
            editStrParam3.setBackground(Color.white);
            editStrParam3.setEnabled(true);
        } else {
            paramLabels[8].setText("[not used]");
            editStrParam3.setBackground(Color.lightGray);
            editStrParam3.setEnabled(false);
        }
    }

    /**
     * Resets the check box and the seven text fields; the enum combo box keeps its own selection,
     * which setFieldProperties sets.
     */
    private void clearInputFields()
    {
        editBoolParam1.setSelected(false);
        editIntParam1.setText("");
        editIntParam2.setText("");
        editIntParam3.setText("");
        editIntParam4.setText("");
        editStrParam1.setText("");
        editStrParam2.setText("");
        editStrParam3.setText("");
    }

    /**
     * Maps a function code to its parameter layout through setFieldProperties; the position of
     * each label in the array picks the slot, and null entries skip slots. Codes without a case
     * leave the form as it was.
     */
    private void updateParameterWindow(int forFunction)
    {
        switch (forFunction) {
            case 0x10: {
            	// An empty label array marks all nine slots unused, for commands that take no
            	// input.
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x12: {
            	// Only the check box is used; its state becomes the start flag.
            	setFieldProperties(
                    new String[] {
                        "start",
        			},
                    null, null);
                break;
            }
            case 0x14: {
            	setFieldProperties(
                    new String[] {
                        null, "command"
        			},
                    new String[] {
                        "ReadStatus", "Start", "Stop"
        			},
                    new int[] {
                        0, 0x01, 0x02
        			});
                break;
            }
            case 0x16: {
            	setFieldProperties(
                    new String[] {
                        null, "command"
        			},
                    new String[] {
                        "ReadStatus", "Start", "Stop", "Continue"
        			},
                    new int[] {
                        0, 0x01, 0x02, 0x04
        			});
                break;
            }
            case 0x18: {
            	setFieldProperties(
                    new String[] {
                        null, "command"
        			},
                    new String[] {
                        "ReadStatus", "Start", "Stop"
        			},
                    new int[] {
                        0, 0x01, 0x02
        			});
                break;
            }
            case 0x1A: {
            	setFieldProperties(
                    new String[] {
                        null, "command"
        			},
                    new String[] {
                        "ReadStatus", "Start", "Stop", "Continue"
        			},
                    new int[] {
                        0, 0x01, 0x02, 0x04
        			});
                break;
            }
            // Here the first enum value is 0x01, so no entry sends 0.
            case 0x1C: {
            	setFieldProperties(
                    new String[] {
                        null, "command"
        			},
                    new String[] {
                        "Start", "StartMitDruck", "Ende"
        			},
                    new int[] {
                        0x01, 0x02, 0x04
        			});
                break;
            }
            case 0x1E: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            // Enum slot for the acquisition system, then two integer slots: arbeitsweise goes into
            // intParam1 and zylinder into intParam2.
            case 0x40: {
            	setFieldProperties(
                    new String[] {
                        null, "erfassungSystem", "arbeitsweise", "zylinder"
        			},
                    new String[] {
                        "Keine", "Triggerzange", "Klemmgeber", "TdTn DC", "TdTn AC"
        			},
                    new int[] {
                        0, 0x01, 0x02, 0x03, 0x04
        			});
                break;
            }
            // Four integer slots, 2 to 5, map in order to intParam1 to intParam4.
            case 0x42: {
            	setFieldProperties(
                    new String[] {
                        null, null, "pruefgasCo", "pruefgasCo2", "pruefgasHc", "pruefgasO2"
        			},
                    null, null);
                break;
            }
            case 0x45: {
            	setFieldProperties(
                    new String[] {
                        null, "kanalCtrl"
        			},
                    new String[] {
                        "2 Kanal", "4 Kanal"
        			},
                    new int[] {
                        0x01, 0x02
        			});
                break;
            }
            // Six leading nulls put the date into slot 6, the first string field, which
            // performFunctionCall reads as strParam1.
            case 0x46: {
            	setFieldProperties(
                    new String[] {
                        null, null, null, null, null, null, "datum"
        			},
                    null, null);
                break;
            }
            case 0x48: {
            	setFieldProperties(
                    new String[] {
                        null, null, null, null, null, null, "zeit"
        			},
                    null, null);
                break;
            }
            // Mixed layout: the type comes from the enum, cfgParaNr from slot 2 as intParam1,
            // nWert from slot 3 as intParam2, and wert from slot 6 as strParam1.
            case 0x4A: {
            	setFieldProperties(
                    new String[] {
                        null, "typ", "cfgParaNr", "nWert", null, null, "wert"
        			},
                    new String[] {
                        "String", "Integer"
        			},
                    new int[] {
                        0x01, 0x02
        			});
                break;
            }
            case 0x4B: {
            	setFieldProperties(
                    new String[] {
                        null, null, "hcLimit"
        			},
                    null, null);
                break;
            }
            case 0x60: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x61: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x62: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            // Six message-control actions whose codes are not consecutive, so enumValues keeps the
            // explicit list.
            case 0x64: {
            	setFieldProperties(
                    new String[] {
                        null, "kontroll"
        			},
                    new String[] {
                        "Letzte (neueste) Meldung", "Erste (älteste) Meldung", "Nächste Meldung von oben (nächst ältere)", "Nächste Meldung von unten (nächst neuere)", "Meldung löschen", "Alle Meldungen löschen"
        			},
                    new int[] {
                        0x01, 0x02, 0x05, 0x06, 0x10, 0x20
        			});
                break;
            }
            case 0x65: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x66: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x68: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x6A: {
            	setFieldProperties(
                    new String[] {
                        null, null, "cfgParaNr"
        			},
                    null, null);
                break;
            }
            case 0x6B: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            // The values do not follow the order of the labels, which is why the selection goes
            // through enumValues rather than using the index.
            case 0x6E: {
            	setFieldProperties(
                    new String[] {
                        null, "teil"
        			},
                    new String[] {
                        "Messgerätetreiber", "Benzin-Messbanksoftware", "Diesel-Messkopfsoftware", "Anwendungssoftware"
        			},
                    new int[] {
                        0x41, 0x43, 0x42, 0x21
        			});
                break;
            }
            case 0x70: {
            	setFieldProperties(
                    new String[] {
                        null, "erfassungSystem", "arbeitsweise", "zylinder"
        			},
                    new String[] {
                        "Keine", "Triggerzange", "Klemmgeber", "TdTn DC", "TdTn AC"
        			},
                    new int[] {
                        0, 0x01, 0x02, 0x03, 0x04
        			});
                break;
            }
            case 0x71: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x72: {
            	setFieldProperties(
                    new String[] {
                        "start",
        			},
                    null, null);
                break;
            }
            case 0x73: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x74: {
            	setFieldProperties(
                    new String[] {
            		},
                    null, null);
                break;
            }
            case 0x75: {
            	setFieldProperties(
                    new String[] {
                        null, null, null, null, null, null, "datum"
            		},
                    null, null);
                break;
            }
            case 0x76: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            case 0x77: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            // Uses one integer slot, mNr, and all three string slots, which become strParam1 to
            // strParam3.
            case 0xF0: {
            	setFieldProperties(
                    new String[] {
                        null, null, "mNr", null, null, null, "gruppe", "para1", "para2"
        			},
                    null, null);
                break;
            }
            case 0xFE: {
            	setFieldProperties(
                    new String[] {
        			},
                    null, null);
                break;
            }
            // Any other code changes nothing and leaves the previous layout in place.
            default: {
                break;
            }
        }
    }

    /**
     * Start time of the current call in milliseconds, set by logStart and read by logEnd and
     * logException.
     */
    private long benchStart;

    private void startBenchmark()
    {
        benchStart = System.currentTimeMillis();
    }

    /**
     * Elapsed wall-clock milliseconds since the last startBenchmark; for example, a start at 1000
     * and an end at 1042 give 42.
     */
    private long endBenchmark()
    {
        long benchEnd = System.currentTimeMillis();
        long result = benchEnd - benchStart;
        return result;
    }

    /**
     * A blank line separates calls; the timer starts after the call line is written, so appending
     * to the log is not counted.
     */
    void logStart(String message)
    {
        output.append("\n");
        output.append("call: " + message + "\n");
        startBenchmark();
    }

    /**
     * Logged after the hardware call returns, so the time covers the whole request and its reply.
     */
    void logEnd(String message)
    {
        long time = endBenchmark();
        output.append("done [" + time + " ms]: " + message + "\n");
    }

    /**
     * The indent lines results up under the call line, as "       result=<value>".
     */
    void logResult(String name, String message)
    {
        output.append("       " + name + "=" + message + "\n");
    }

    /**
     * The struct builds its own log text; nothing is added around it, so that text has to carry
     * its own line breaks.
     */
    void logWga3Struct(Wga3Struct ws)
    {
        output.append(ws.createLogData());
    }

    /**
     * Also measures from the last logStart, so the log shows how long the call ran before it
     * failed.
     */
    void logException(String message)
    {
        long time = endBenchmark();
        output.append("exception [" + time + " ms]: " + message + "\n");
    }

    /**
     * Reads the active form slots into local parameters and then calls the hardware method chosen
     * by the function code. Any input error shows a dialog and returns before any hardware call.
     * Slots whose paramNames entry is null keep the defaults false, 0 or null.
     */
    void performFunctionCall(int index)
    {
        boolean boolParam1      = false;
        int enumParam1          = 0;
        int intParam1           = 0;
        int intParam2           = 0;
        int intParam3           = 0;
        int intParam4           = 0;
        String strParam1        = null;
        String strParam2        = null;
        String strParam3        = null;
        // Only slots made active by setFieldProperties are read; the others stay disabled and are
        // ignored.
        if (paramNames[0] != null) {
            boolParam1 = editBoolParam1.isSelected();
        }
        if (paramNames[1] != null) {
            int enumIndex = editEnumParam1.getSelectedIndex();
            // An index of -1 means nothing is selected, which would otherwise index enumValues out
            // of range.
            if (enumIndex < 0) {
                JOptionPane.showMessageDialog(null, "Parameter " + paramNames[1] + " must be selected!");
                return;
            }
            // Turns the visible index into the protocol value, for example index 1, "Start", gives
            // 0x01.
            enumParam1 = enumValues[enumIndex];
        }
        // Integer.parseInt rejects empty or non-numeric text with an exception, so an empty active
        // field stops the call with a dialog.
        if (paramNames[2] != null) {
            try {
                intParam1 = Integer.parseInt(editIntParam1.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Parameter " + paramNames[2] + " must be a valid integer value!");
                return;
            }
        }
        if (paramNames[3] != null) {
            try {
                intParam2 = Integer.parseInt(editIntParam2.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Parameter " + paramNames[3] + " must be a valid integer value!");
                return;
            }
        }
        if (paramNames[4] != null) {
            try {
                intParam3 = Integer.parseInt(editIntParam3.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Parameter " + paramNames[4] + " must be a valid integer value!");
                return;
            }
        }
        if (paramNames[5] != null) {
            try {
                intParam4 = Integer.parseInt(editIntParam4.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Parameter " + paramNames[5] + " must be a valid integer value!");
                return;
            }
        }
        // String parameters are passed exactly as typed; an empty field gives an empty string, not
        // null.
        if (paramNames[6] != null) {
            strParam1 = editStrParam1.getText();
        }
        if (paramNames[7] != null) {
            strParam2 = editStrParam2.getText();
        }
        if (paramNames[8] != null) {
            strParam3 = editStrParam3.getText();
        }
        // Every hardware failure is caught in one place and written to the log as an exception
        // line with its elapsed time, so the window stays usable.
        try {
            switch (index) {
                // Each case follows the same order: log the call with its arguments, call the
                // hardware, log any result, then log completion.
                case 0x10: {
                    logStart("getBMesswerte()");
                    Wga3Struct result = hardware.getBMesswerte();
                    logWga3Struct(result);
                    logEnd("getBMesswerte");
                    break;
                }
                case 0x12: {
                    logStart("bStartStop(start:" + boolParam1 + ")");
                    Wga3Struct result = hardware.bStartStop(boolParam1);
                    logWga3Struct(result);
                    logEnd("bStartStop");
                    break;
                }
                case 0x14: {
                    logStart("nullgasKontroll(command:" + enumParam1 + ")");
                    Wga3Struct result = hardware.nullgasKontroll(enumParam1);
                    logWga3Struct(result);
                    logEnd("nullgasKontroll");
                    break;
                }
                case 0x16: {
                    logStart("lecktestKontroll(command:" + enumParam1 + ")");
                    Wga3Struct result = hardware.lecktestKontroll(enumParam1);
                    logWga3Struct(result);
                    logEnd("lecktestKontroll");
                    break;
                }
                case 0x18: {
                    logStart("hcRestKontroll(command:" + enumParam1 + ")");
                    Wga3Struct result = hardware.hcRestKontroll(enumParam1);
                    logWga3Struct(result);
                    logEnd("hcRestKontroll");
                    break;
                }
                case 0x1A: {
                    logStart("pruefgasKontroll(command:" + enumParam1 + ")");
                    Wga3Struct result = hardware.pruefgasKontroll(enumParam1);
                    logWga3Struct(result);
                    logEnd("pruefgasKontroll");
                    break;
                }
                case 0x1C: {
                    logStart("bMesswerteEinfrieren(command:" + enumParam1 + ")");
                    Wga3Struct result = hardware.bMesswerteEinfrieren(enumParam1);
                    logWga3Struct(result);
                    logEnd("bMesswerteEinfrieren");
                    break;
                }
                // Calls with no return value log only the call and done lines.
                case 0x1E: {
                    logStart("bWartung()");
                    hardware.bWartung();
                    logEnd("bWartung");
                    break;
                }
                // The enum supplies the acquisition system and the first two integer fields supply
                // arbeitsweise and zylinder.
                case 0x40: {
                    logStart("setDrehPara(erfassungSystem:" + enumParam1 + ",arbeitsweise:" + intParam1 + ",zylinder:" + intParam2 + ")");
                    // The factor is fixed and is not taken from the form.
                    hardware.setDrehPara(new DrehPara(enumParam1, intParam1, intParam2, DrehPara.FAKTOR_1));
                    logEnd("setDrehPara");
                    break;
                }
                // The four integer fields are passed to BPara in the same order as their slots.
                case 0x42: {
                    logStart("setBPara(pruefGasCo:" + intParam1 + ",pruefgasCo2:" + intParam2 + ",pruefgasHc:" + intParam3 + "pruefgasO2:" + intParam4 + ")");
                    hardware.setBPara(new BPara(intParam1, intParam2, intParam3, intParam4));
                    logEnd("setBPara");
                    break;
                }
                case 0x45: {
                    logStart("setKanalMode(kanalCtrl:" + enumParam1 + ")");
                    hardware.setKanalMode(enumParam1);
                    logEnd("setKanalMode");
                    break;
                }
                case 0x46: {
                    logStart("setDatum(datum:" + strParam1 + ")");
                    hardware.setDatum(strParam1);
                    logEnd("setDatum");
                    break;
                }
                case 0x48: {
                    logStart("setZeit(zeit:" + strParam1 + ")");
                    hardware.setZeit(strParam1);
                    logEnd("setZeit");
                    break;
                }
                // Note the CfgPara argument order: number, type, string value, then integer value.
                case 0x4A: {
                    logStart("setCfgPara(cfgParaNr:" + intParam1 + ",typ:" + enumParam1 + ",nWert:" + intParam2 + ",wert:" + strParam1 + ")");
                    CfgPara cp = new CfgPara(intParam1, enumParam1, strParam1, intParam2);
                    hardware.setCfgPara(cp);
                    logEnd("setCfgPara");
                    break;
                }
                case 0x4B: {
                    logStart("setHCLimit(hcLimit:" + intParam1 + ")");
                    hardware.setHCLimit(intParam1);
                    logEnd("setHCLimit");
                    break;
                }
                case 0x60: {
                    logStart("getStatus()");
                    Wga3Struct result = hardware.getStatus();
                    logWga3Struct(result);
                    logEnd("getStatus");
                    break;
                }
                case 0x61: {
                    logStart("getDrehPara()");
                    Wga3Struct result = hardware.getDrehPara();
                    logWga3Struct(result);
                    logEnd("getDrehPara");
                    break;
                }
                case 0x62: {
                    logStart("getBPara()");
                    Wga3Struct result = hardware.getBPara();
                    logWga3Struct(result);
                    logEnd("getBPara");
                    break;
                }
                case 0x64: {
                    logStart("Meldungen(kontroll:" + enumParam1 + ")");
                    Wga3Struct result = hardware.meldungen(enumParam1);
                    logWga3Struct(result);
                    logEnd("Meldungen");
                    break;
                }
                // Plain int and String results go through logResult rather than a struct dump.
                case 0x65: {
                    logStart("getKanalMode()");
                    int result = hardware.getKanalMode();
                    logResult("result", "" + result);
                    logEnd("getKanalMode");
                    break;
                }
                case 0x66: {
                    logStart("getDatum()");
                    String result = hardware.getDatum();
                    logResult("result", result);
                    logEnd("getDatum");
                    break;
                }
                case 0x68: {
                    logStart("getZeit()");
                    String result = hardware.getZeit();
                    logResult("result", result);
                    logEnd("getZeit");
                    break;
                }
                case 0x6A: {
                    logStart("getCfgPara(cfgParaNr:" + intParam1 + ")");
                    Wga3Struct result = hardware.getCfgPara(intParam1);
                    logWga3Struct(result);
                    logEnd("getCfgPara");
                    break;
                }
                case 0x6B: {
                    logStart("getHCLimit()");
                    int result = hardware.getHCLimit();
                    logResult("result", "" + result);
                    logEnd("getHCLimit");
                    break;
                }
                // May return several version records; each is dumped in turn, and an empty array
                // logs nothing between the call and done lines.
                case 0x6E: {
                    logStart("getSoftVersion(teil:" + enumParam1 + ")");
                    SoftwareVersion[] resultSw = hardware.getSoftVersion(enumParam1);
                    for (int n = 0; n < resultSw.length; n++) {
                    	logWga3Struct(resultSw[n]);
                    }
                    logEnd("getSoftVersion");
                    break;
                }
                // Builds its DrehPara with the same fixed factor as 0x40.
                case 0x70: {
                    logStart("setDrehzahlParameter(erfassungSystem:" + enumParam1 + ",arbeitsweise:" + intParam1 + ",zylinder:" + intParam2 + ")");
                    hardware.setDrehzahlParameter(new DrehPara(enumParam1, intParam1, intParam2, DrehPara.FAKTOR_1));
                    logEnd("setDrehzahlParameter");
                    break;
                }
                case 0x71: {
                    logStart("getDrehzahlParameter()");
                    Wga3Struct result = hardware.getDrehzahlParameter();
                    logWga3Struct(result);
                    logEnd("getDrehzahlParameter");
                    break;
                }
                case 0x72: {
                    logStart("rpmTempStartStop(start:" + boolParam1 + ")");
                    Wga3Struct result = hardware.rpmTempStartStop(boolParam1);
                    logWga3Struct(result);
                    logEnd("rpmTempStartStop");
                    break;
                }
                case 0x73: {
                    logStart("getRpmTempMesswerte()");
                    Wga3Struct result = hardware.getRpmTempMesswerte();
                    logWga3Struct(result);
                    logEnd("getDTMesswerte");
                    break;
                }
                case 0x74: {
                    logStart("GetLeaktestDate");
                    String result = hardware.getLeaktestDate();
                    logResult("result", result);
                    logEnd("GetLeaktestDate");
                    break;
                }
                case 0x75: {
                    logStart("SetLeaktestDate(datum:" + strParam1 + ")");
                    hardware.setLeaktestDate(strParam1);
                    logEnd("SetLeaktestDate");
                    break;
                }
                case 0x76: {
                    logStart("InvalidateLeaktest");
                    hardware.invalidateLeaktest();
                    logEnd("InvalidateLeaktest");
                    break;
                }
                case 0x77: {
                    logStart("ResetLeaktest");
                    hardware.resetLeaktest();
                    logEnd("ResetLeaktest");
                    break;
                }
                // The message number comes from the first integer field and the group and both
                // parameters from the three string fields.
                case 0xF0: {
                    logStart("setFehler(mNr:" + intParam1 + ",gruppe:" + strParam1 + ",para1:" + strParam2 + ",para2:" + strParam3 + ")");
                    hardware.setFehler(new Meldungen(intParam1, strParam1, strParam2, strParam3));
                    logEnd("setFehler");
                    break;
                }
                case 0xFE: {
                    logStart("setErrors()");
                    hardware.setErrors();
                    logEnd("setErrors");
                    break;
                }
                // Codes with no case do nothing and write no log line.
                default: {
                    break;
                }
            }
        } catch (Exception ex) {
            logException(ex.toString());
        }
    }

    /**
     * Empties the log and starts it with a header holding the current date and time followed by a
     * blank line.
     */
    private void clearLog()
    {
        output.setText("");
        Date d = new Date();
        output.append("Starting log at " + d.toString() + "\n\n");
    }

    /**
     * Builds all components and lays out the window. The editors must exist before
     * setFieldProperties runs, and output must exist before clearLog, so the order of these steps
     * matters.
     */
    private void createUserInterface()
    {
        currentDir = new File(System.getProperty("user.dir"));
        chooser = new JFileChooser();
        chooser.setCurrentDirectory(currentDir);
        // The filter is offered as a choice in the save dialog.
        chooser.addChoosableFileFilter(new LogFileFilter());
        // The labels are created before setFieldProperties, which sets their text.
        for (int n = 0; n < PARAM_COUNT; n++) {
        	paramLabels[n] = new JLabel();
        }
        editBoolParam1 = new JCheckBox();
        editEnumParam1 = new JComboBox();
        editEnumParam1.setEditable(false);
        editIntParam1 = new JTextField("", 6);
        editIntParam2 = new JTextField("", 6);
        editIntParam3 = new JTextField("", 6);
        editIntParam4 = new JTextField("", 6);
        editStrParam1 = new JTextField("", 25);
        editStrParam2 = new JTextField("", 25);
        editStrParam3 = new JTextField("", 25);
        runButton = new JButton("Perform Function Call");
        runButton.addActionListener(this);
        // Starts with every slot marked unused until a function is chosen.
        setFieldProperties(
            new String[] {
			},
            null, null);
        clearInputFields();
        setSize(600, 700);
        setTitle("WGA3 Tester");
        callerBox = new JPanel();
        // One constraints object is reused for every row; add copies the constraints, so later
        // changes to gridwidth affect only the components added after them.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        callerBox.setLayout(gbl);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        // Each row is a label with width 1, a 10 pixel strut added with default constraints, and
        // then a component with REMAINDER that ends the row.
        callerBox.add(new JLabel("Function"), gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        // Each item text must start with "0x" followed by exactly two hex digits, because
        // actionPerformed parses characters 2 and 3.
        comboFn = new JComboBox();
        comboFn.setEditable(false);
        comboFn.addItem("0x10 GetBMesswerte");
        comboFn.addItem("0x12 BStartStop");
        comboFn.addItem("0x14 NullgasKontroll");
        comboFn.addItem("0x16 LecktestKontroll");
        comboFn.addItem("0x18 HCRestKontroll");
        comboFn.addItem("0x1A PruefgasKontroll");
        comboFn.addItem("0x1C BMesswerteEinfrieren");
        comboFn.addItem("0x1E BWartung");
        comboFn.addItem("0x40 SetDrehPara");
        comboFn.addItem("0x42 SetBPara");
        comboFn.addItem("0x45 SetKanalMode");
        comboFn.addItem("0x46 SetDatum");
        comboFn.addItem("0x48 SetZeit");
        comboFn.addItem("0x4A SetCfgPara");
        comboFn.addItem("0x4B SetHCLimit");
        comboFn.addItem("0x60 GetStatus");
        comboFn.addItem("0x61 GetDrehPara");
        comboFn.addItem("0x62 GetBPara");
        comboFn.addItem("0x64 Meldungen");
        comboFn.addItem("0x65 GetKanalMode");
        comboFn.addItem("0x66 GetDatum");
        comboFn.addItem("0x68 GetZeit");
        comboFn.addItem("0x6A GetCfgPara");
        comboFn.addItem("0x6B GetHCLimit");
        comboFn.addItem("0x6E GetSoftVersion");
        comboFn.addItem("0x70 SetDrehzahlParameter");
        comboFn.addItem("0x71 GetDrehzahlParameter");
        comboFn.addItem("0x72 RpmTempStartStop");
        comboFn.addItem("0x73 GetRpmTempMesswerte");
        comboFn.addItem("0x74 GetLeaktestDate");
        comboFn.addItem("0x75 SetLeaktestDate");
        comboFn.addItem("0x76 InvalidateLeaktest");
        comboFn.addItem("0x77 ResetLeaktest");
        comboFn.addItem("0xF0 SetFehler");
        comboFn.addItem("0xFE SetErrors (UNDOCUMENTED)");
        // The listener is added after the items, so filling the list fires no actionPerformed
        // calls.
        comboFn.addActionListener(this);
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(comboFn, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[0], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editBoolParam1, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[1], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editEnumParam1, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[2], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editIntParam1, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[3], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editIntParam2, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[4], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editIntParam3, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[5], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editIntParam4, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[6], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editStrParam1, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[7], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editStrParam2, gbc);
        gbc.gridwidth = 1;
        callerBox.add(paramLabels[8], gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(editStrParam3, gbc);
        gbc.gridwidth = 1;
        // An empty label fills the label column so the run button lines up under the editors.
        callerBox.add(new JLabel(""), gbc);
        callerBox.add(Box.createHorizontalStrut(10));
        gbc.gridwidth = gbc.REMAINDER;
        callerBox.add(runButton, gbc);
        updateParameterWindow(comboFn.getSelectedIndex());
        resultBox = new JPanel();
        resultBox.setLayout(new BorderLayout());
        // Created after the parameter panel; log methods can only run later, from button events.
        output = new JTextArea("", 20, 20);
        resultBox.add(new JScrollPane(output), BorderLayout.CENTER);
        // Writes the header so the first call already appears under a start time.
        clearLog();
        footerBox = new JPanel();
        clearButton = new JButton("Clear Log");
        clearButton.addActionListener(this);
        footerBox.add(clearButton);
        saveButton = new JButton("Save Log");
        saveButton.addActionListener(this);
        footerBox.add(saveButton);
        // The panels fill the content pane: parameters at the top, the log growing in the center,
        // and the buttons at the bottom.
        windowBox = this.getContentPane();
        windowBox.setLayout(new BorderLayout());
        windowBox.add(callerBox, BorderLayout.NORTH);
        windowBox.add(resultBox, BorderLayout.CENTER);
        windowBox.add(footerBox, BorderLayout.SOUTH);
    }

    /**
     * Asks for a file and writes the whole log text to it; cancelling does nothing, and any write
     * error is shown in a dialog rather than thrown.
     */
    private void saveDocument()
    {
        int state = chooser.showSaveDialog(null);
        if (state == chooser.APPROVE_OPTION) {
            try {
                File f = chooser.getSelectedFile();
                FileWriter fw = new FileWriter(f);
                // JTextArea.write copies the area's full text into the writer.
                output.write(fw);
                fw.close();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error saving log file:\n" + ex.toString());
            }
        }
    }

    /**
     * Runs on the Swing event thread for the combo box and the three buttons, each identified by
     * comparing the event source.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object x = e.getSource();
        if (x == comboFn) {
            String s = (String)comboFn.getSelectedItem();
            // Reads the two hex digits after "0x" in the item text; for example, "0x4A SetCfgPara"
            // gives "4A", which is 74, and "0xF0 SetFehler" gives 240.
            int fnNo = Integer.parseInt(s.substring(2, 4), 16);
            updateParameterWindow(fnNo);
            // Empties the fields after the relayout, so values typed for one command do not carry
            // over to the next.
            clearInputFields();
        }
        // The code is parsed again from the current selection, so the call always matches the
        // command shown.
        if (x == runButton) {
            String s = (String)comboFn.getSelectedItem();
            int fnNo = Integer.parseInt(s.substring(2, 4), 16);
            performFunctionCall(fnNo);
        }
        if (x == clearButton) {
            clearLog();
        }
        if (x == saveButton) {
            saveDocument();
        }
    }

    /**
     * Builds and shows the frame; if the constructor fails, for example while opening the
     * connection, the stack trace is printed and no window appears.
     */
    public static void main(String[] args)
    {
        try {
            final Wga3Hardware_Testprogramm frame = new Wga3Hardware_Testprogramm();
            frame.setVisible(true);
            // The listener is attached after the frame is shown; closing the window runs this
            // handler in addition to the frame's default close behavior.
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    try {
                        // Closing the hardware is attempted first; a failure is printed but does
                        // not stop shutdown.
                        frame.hardware.closeWga3();
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    }
                    frame.dispose();
                    // Ends the JVM explicitly after disposing the frame.
                    System.exit(0);
                }
            });
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
}
