/*
 * Keeps one device status plus the current error and warning codes, and pushes them to the
 * hardware object whenever they change. updateStatus decodes two raw status words into flags,
 * derives the status from the first flag that is set, and adds, refreshes or removes each error
 * and warning the flags cover. It then reads meldFehlZ queued messages from hardware.meldungen and
 * calls sendChanges. Entries are timestamped in two Vectors, each locked on itself. Codes with
 * timeout 0 stay until a status bit or a clear call removes them. All other codes expire a fixed
 * time after their last refresh, and only the getters actually remove them.
 */
package wga3;

import java.util.Iterator;
import java.util.Vector;

public class Wga3ErrorsAndWarnings {
	/**
	 * Status values; updateStatus picks exactly one per call, and the constructor,
	 * setToUnconnectedState and clearStatus reset it to Unknown.
	 */
	public static final int WGA3_STATUS_Unknown = 0; // Unbekannt
	public static final int WGA3_STATUS_Standby = 1;
	public static final int WGA3_STATUS_Spuelen = 2;
	public static final int WGA3_STATUS_NullgasJustierung = 3;
	public static final int WGA3_STATUS_Waermen = 4;
	public static final int WGA3_STATUS_MeasuringOtto = 5;
	public static final int WGA3_STATUS_Lecktest = 6;
	public static final int WGA3_STATUS_HcResidueTest = 7;
	public static final int WGA3_STATUS_MeasuringRpmTemp = 8;
	public static final int WGA3_STATUS_SpanGas = 9;
	public static final int WGA3_STATUS_Freezed = 10;

	// Fehlermeldungen 500-600
	public static final int WGA3_ERROR_LecktestErforderlich = 520;
	public static final int WGA3_ERROR_NullgasJustierungErforderlich = 521;
	public static final int WGA3_ERROR_PruefgasJustierungErforderlich = 522;
	public static final int WGA3_ERROR_HcLimitErreicht = 524;
	public static final int WGA3_ERROR_MessbankWartungErforderlich = 530;
	public static final int WGA3_ERROR_EichfreigabeTreiberErforderlich = 531; // eichfreigabe erforderlich
	public static final int WGA3_ERROR_EichfreigabeSoftwareErforderlich = 532;
	public static final int WGA3_ERROR_Lecktest_NOK = 540;
	public static final int WGA3_ERROR_HcResidue_NOK = 541;
	public static final int WGA3_ERROR_NullgasJustierung_NOK = 542;
	public static final int WGA3_ERROR_PumpeSteht = 543;
	
	// errorcodes for status ausgabe 
	public static final int WGA3_ERR_MB_O2_DATA = 149;
	public static final int WGA3_ERR_MB_NOX_DATA = 159;
	public static final int WGA3_ERR_MB_O2_SENSOR = 166;
	public static final int WGA3_ERR_MB_NOX_SENSOR = 167;

	public static final int WGA3_ERROR_CommunicationFailed = 600; // comunication failed
	
	// ERROR CODES 
	public static final int WGA3_ERR_DATLESEN = 1;
	public static final int WGA3_ERR_PARA = 2;
	public static final int WGA3_ERR_MESSKANAL_OVERFLOW = 10;
	public static final int WGA3_ERR_ITEM_NOT_FOUND = 17;
	public static final int WGA3_ERR_TGH_ENTRY = 19;
	public static final int WGA3_ERR_NO_MEMORY = 22;
	public static final int WGA3_ERR_MESSGERAETE_OVERFLOW = 23;
	public static final int WGA3_ERR_MESSGERAET_UNBEKANNT = 24;
	public static final int WGA3_ERR_KMD_PUSH = 25;
	public static final int WGA3_ERR_KMD_SEND = 26;
	public static final int WGA3_ERR_KMD_REC = 27;
	public static final int WGA3_ERR_KMD = 28;
	public static final int WGA3_ERR_M3POW_REC_DATA_LENGTH = 29;
	public static final int WGA3_ERR_M3POW_KMD_EXEC = 30;
	public static final int WGA3_ERR_KALI_GAS_ABLAUF = 36;
	public static final int WGA3_ERR_KALI_NULLGAS = 38;
	public static final int WGA3_ERR_KALI_LECKTEST = 39;
	public static final int WGA3_ERR_BENZ_KALI = 45;
	public static final int WGA3_ERR_VIBLOCK_LESEN = 46;
	public static final int WGA3_ERR_FLASH_LOESCHEN = 47;
	public static final int WGA3_ERR_M3POW_K1_OFF_KLEIN = 48;
	public static final int WGA3_ERR_M3POW_K1_OFF_GROSS = 49;
	public static final int WGA3_ERR_M3POW_K2_OFF_KLEIN = 50;
	public static final int WGA3_ERR_M3POW_K2_OFF_GROSS = 51;
	public static final int WGA3_ERR_M3POW_K3_OFF_KLEIN = 52;
	public static final int WGA3_ERR_M3POW_K3_OFF_GROSS = 53;
	public static final int WGA3_ERR_M3POW_K4_OFF_KLEIN = 54;
	public static final int WGA3_ERR_M3POW_K4_OFF_GROSS = 55;
	public static final int WGA3_ERR_M3POW_K1_FAK_KLEIN = 56;
	public static final int WGA3_ERR_M3POW_K1_FAK_GROSS = 57;
	public static final int WGA3_ERR_M3POW_K2_FAK_KLEIN = 58;
	public static final int WGA3_ERR_M3POW_K2_FAK_GROSS = 59;
	public static final int WGA3_ERR_M3POW_K3_FAK_KLEIN = 60;
	public static final int WGA3_ERR_M3POW_K3_FAK_GROSS = 61;
	public static final int WGA3_ERR_M3POW_K4_FAK_KLEIN = 62;
	public static final int WGA3_ERR_M3POW_K4_FAK_GROSS = 63;
	public static final int WGA3_ERR_UPDATE_MAKO = 77;
	public static final int WGA3_ERR_UPDATE_MAKO_CONNECT = 78;
	public static final int WGA3_ERR_UPDATE_NO_ACCESS = 79;
	public static final int WGA3_ERR_UPDATE_FILE_DOWNLOAD = 80;
	public static final int WGA3_ERR_MGE_NO_MEMORY = 100;
	public static final int WGA3_ERR_MGE_MESSGERAETE_OVERFLOW = 101;
	public static final int WGA3_ERR_MGE_MESSGERAET_UNBEKANNT = 102;
	public static final int WGA3_ERR_MB_NULLGAS_NICHT_AKTIVIERT = 109;
	public static final int WGA3_ERR_MB_NULLGAS_ZU_LANGE = 110;
	public static final int WGA3_ERR_MB_KALIGAS_NICHT_AKTIVIERT = 111;
	public static final int WGA3_ERR_MB_KALIGAS_ZU_LANGE = 112;
	public static final int WGA3_ERR_MB_SYSTEM = 137;
	public static final int WGA3_ERR_MB_DATA = 138;
	public static final int WGA3_ERR_MB_NOT_ALLOWED = 139;
	public static final int WGA3_ERR_MB_SAMPLE = 140;
	public static final int WGA3_ERR_MB_BAD_CMD_LEN = 141;
	public static final int WGA3_ERR_MB_FLASH_ERASE= 142;
	public static final int WGA3_ERR_MB_FLASH_WRITE = 143;
	public static final int WGA3_ERR_MB_FLASH_DOWNLOAD = 144;
	public static final int WGA3_ERR_MB_NOT_ALLOWED_BOOT = 145;
	public static final int WGA3_ERR_MB_ZERO_CAL = 146;
	public static final int WGA3_ERR_MB_BAD_COMMAND = 147;
	public static final int WGA3_ERR_MB_SYSTEM1 = 148;
	public static final int WGA3_ERR_MB_HC_DATA = 150;
	public static final int WGA3_ERR_MB_HC_SPAN = 151;
	public static final int WGA3_ERR_MB_HC_ZERO = 152;
	public static final int WGA3_ERR_MB_CO_DATA = 153;
	public static final int WGA3_ERR_MB_CO_SPAN = 154;
	public static final int WGA3_ERR_MB_CO_ZERO = 155;
	public static final int WGA3_ERR_MB_CO2_DATA = 156;
	public static final int WGA3_ERR_MB_CO2_SPAN = 157;
	public static final int WGA3_ERR_MB_CO2_ZERO = 158;
	public static final int WGA3_ERR_MB_NOX_ZERO = 160;
	public static final int WGA3_ERR_MB_LEAK_TEST = 161;
	public static final int WGA3_ERR_MB_LOW_FLOW = 162;
	public static final int WGA3_ERR_MB_AMBIENT_TEMP = 163;
	public static final int WGA3_ERR_MB_OUT_FLOW = 164;
	public static final int WGA3_ERR_MB_IR_SIGNAL = 165;
	public static final int WGA3_ERR_MB_IN_FLOW = 168;
	public static final int WGA3_ERR_MB_PRESS_1_HIGH = 172;
	public static final int WGA3_ERR_MB_PRESS_DIF = 173;
	public static final int WGA3_ERR_MB_KALIGAS_PRESS = 174;
	public static final int WGA3_ERR_VI_BLOCK_LADEN = 175;
	public static final int WGA3_ERR_HISTORY_BLOCK_LADEN = 176;
	public static final int WGA3_ERR_HISTORY_BLOCK_SCHREIBEN = 177;
	public static final int WGA3_ERR_HISTORY_OVERRUN = 178;
	public static final int WGA3_ERR_HISTORY_INDEX = 179;
	public static final int WGA3_ERR_HISTORY_CS = 180;
	public static final int WGA3_ERR_MB_EICHSCHALTER = 182;
	public static final int WGA3_ERR_MB_LECK_ABLAUF = 195;
	public static final int WGA3_ERR_CFGSAVE_READ = 201;
	public static final int WGA3_ERR_CFGSAVE_ERASE = 202;
	public static final int WGA3_ERR_CFGSAVE_WRITE = 203;
	
	// Warnungen
	public static final int WGA3_WARNING_MessbankWartungBaldErforderlich = 601;
	public static final int WGA3_WARNING_PruefgasJustierungBaldErforderlich = 602;
	/**
	 * Message number 35 is routed to the warning list, not the errors; its timeout is 0 and no
	 * shown status bit clears it, so only the clear methods remove it.
	 */
	public static final int WGA3_WARNING_O2_SENSOR = 35;
	
	// with these timeout the error is automatically cleared
	public static final int ERROR_DEFAULT_TIMEOUT = 10000;
	public static final int WARNING_DEFAULT_TIMEOUT = 2000;

	private Wga3Hardware hardware;

	/**
	 * Each list doubles as its own lock object; updateError and updateWarning look a code up
	 * before adding, so a code appears at most once per list.
	 */
	private Vector<TimestampedError> errors;
	private Vector<TimestampedWarning> warnings;
	private int status;
	
	public Wga3ErrorsAndWarnings(Wga3Hardware hardware) {
		this.hardware = hardware;
		this.errors = new Vector<>();
		this.warnings = new Vector<>();
		this.status = WGA3_STATUS_Unknown;
	}
	
	/**
	 * Snapshot of what was last handed to hardware.updateState, used by sendChanges to send only
	 * differences; starts empty with status 0 (Unknown).
	 */
	private int[] last_errors = new int[0];
	private int[] last_warnings = new int[0];
	private int last_status = 0;
	
	/**
	 * Compares element by element, so the same codes in a different order count as different; both
	 * arrays are non-null here because the getters always return an array.
	 */
	private boolean intarray_equals(int[] first, final int[] second) {
		final int count = first.length;
		
		if (count != second.length)
			return false;
		
		for (int i = 0; i < count; i++)
			if (first[i] != second[i])
				return false;
		
		return true;
	}
	
	// states in which a stopped pump is reported as error
	private static boolean isStatusWithPumpMonitoring(final int status) {
		// In any state not listed (Standby, Waermen, Lecktest, SpanGas, ...) updateStatus removes
		// the pump-stopped error instead of reporting it.
		switch (status) {
			case WGA3_STATUS_Spuelen:
			case WGA3_STATUS_NullgasJustierung:
			case WGA3_STATUS_MeasuringOtto:
			case WGA3_STATUS_HcResidueTest:
			case WGA3_STATUS_Freezed:
				return true;
		}
		return false;
	}
	
	/**
	 * Entry point for each status poll; meldFehlZ is the number of queued messages to read, and
	 * statusGlobal and statusB are the raw words decoded below.
	 */
	public void updateStatus(int meldFehlZ, final int statusGlobal, final int statusB) {
		// The flag fields of these two decoded objects drive the status choice, every error and
		// warning update and the pump check below.
		final DetailsStatus s = new DetailsStatus(statusGlobal);
		final DetailsBStatus b = new DetailsBStatus(statusB);

		// One timestamp for the whole call, so all entries refreshed by the same poll age together
		// and expire together.
		final long timestamp = System.currentTimeMillis();

		/** Status update ************************************************/
		// derive the device status from the status bits
		if (b.geraetSpuelt) status = WGA3_STATUS_Spuelen;
		else if (b.nullgasJustierungLaeuft) status = WGA3_STATUS_NullgasJustierung;
		else if (b.lecktestLaeuft) status = WGA3_STATUS_Lecktest;
		else if (b.hcRueckstandLaeuft) status = WGA3_STATUS_HcResidueTest;
		else if (b.messbankWirdVorbereitet) status = WGA3_STATUS_Waermen;
		else if (s.spanGasRunning) status = WGA3_STATUS_SpanGas;
		else if (s.freezed) status = WGA3_STATUS_Freezed;
		else if (!b.messbetriebGestartet && !b.messwerteVorhanden) {
			// Reached only when none of the earlier flags is set; since the chain stops at the
			// first true flag, flushing plus a running leak test yields Spuelen, and a device with
			// measurement started or values present falls through to MeasuringOtto.
			if (s.rpmTempRunning)
				status = WGA3_STATUS_MeasuringRpmTemp;
			else status = WGA3_STATUS_Standby;
		}
		else status = WGA3_STATUS_MeasuringOtto;

		/** error markers ************************************************/
		// add, refresh or remove the errors according to the status bits
		updateError(WGA3_ERROR_LecktestErforderlich, b.lecktestErforderlich, timestamp);
		// Passing false removes the code, so these timeout-0 errors exist exactly while their bit
		// is set in the latest poll.
		updateError(WGA3_ERROR_Lecktest_NOK, b.lecktestNichtOk, timestamp);
		updateError(WGA3_ERROR_HcResidue_NOK, b.hcRueckstandNichtOk, timestamp);		
		updateError(WGA3_ERROR_NullgasJustierungErforderlich, b.nullgasJustierungErforderlich, timestamp);	
		updateError(WGA3_ERROR_NullgasJustierung_NOK, b.nullgasJustierungNichtOk, timestamp);
		updateError(WGA3_ERROR_PruefgasJustierungErforderlich, b.pruefgasJustierungErforderlich, timestamp);
		updateError(WGA3_ERROR_HcLimitErreicht, b.hcLimitReached, timestamp);
		updateError(WGA3_ERROR_MessbankWartungErforderlich, b.messbankwartungErforderlich, timestamp);
		updateError(WGA3_ERROR_EichfreigabeTreiberErforderlich, b.eichfreigabeTreiberErforderlich, timestamp);
		updateError(WGA3_ERROR_EichfreigabeSoftwareErforderlich, b.eichfreigabeSoftwareErforderlich, timestamp);
		// Uses the status derived just above, so the status chain must run first; leaving a
		// monitored state removes the pump error at once even if the bit is still set.
		if (isStatusWithPumpMonitoring(status))
			updateError(WGA3_ERROR_PumpeSteht, b.pumpeSteht, timestamp);
		else updateError(WGA3_ERROR_PumpeSteht, false, timestamp);
		updateError(WGA3_ERR_MB_O2_DATA, b.o2SensorSpannungNotOk, timestamp);
		updateError(WGA3_ERR_MB_NOX_DATA, b.noxSensorSpannungNotOk, timestamp);
		updateError(WGA3_ERR_MB_O2_SENSOR, b.o2SensorWechselErforderlich, timestamp);
		updateError(WGA3_ERR_MB_NOX_SENSOR, b.noxSensorWechselErforderlich, timestamp);
		
		// update warnings
		synchronized(warnings) {
			// Both warnings change under one hold of the reentrant lock, so a concurrent
			// getWarnings sees both updates or neither.
			updateWarning(WGA3_WARNING_PruefgasJustierungBaldErforderlich, b.pruefgasJustierungBaldErforderlich, timestamp);
			updateWarning(WGA3_WARNING_MessbankWartungBaldErforderlich, b.messbankwartungBaldErforderlich, timestamp);
		}
				
		// With zero or a negative count no messages are read and only the bit-driven changes are
		// sent.
		if (meldFehlZ > 0) {
			// Globale Fehlermeldungen auslesen und anzeigen
			int fn = Wga3Hardware.MELDUNG_ErsteMeldung | Wga3Hardware.MELDUNG_Loeschen;
			int i = 0;
			
			try {
				// A do-while bounded by the positive count; e.g. meldFehlZ = 3 gives calls with i
				// going to 1, 2, 3, so exactly three messages.
				do {
					final Meldungen meld = hardware.meldungen(fn);
					log4("updateStatus_Benzin", "MELDUNG " + meld.mNr + " gruppe:" + meld.gruppe
							+ " para1:" + meld.para1 + " para2:" + meld.para2);
					switch (meld.mNr) {
						case WGA3_WARNING_O2_SENSOR: 
							updateWarning(meld.mNr, true, timestamp);
						break;
						case WGA3_ERR_MB_O2_DATA:
						case WGA3_ERR_MB_NOX_DATA:
						case WGA3_ERR_MB_O2_SENSOR:
						case WGA3_ERR_MB_NOX_SENSOR:
							// these are maintained from the status bits above
						break;
						// Any other number becomes an error; e.g. 162 is added with the 10 s
						// default timeout and disappears unless a later message repeats it.
						default:
							updateError(meld.mNr, true, timestamp);
						break;
					}
				} while (++i < meldFehlZ);
			}
			catch (Exception ex) {
				// An exception ends the reading early, but codes already applied stay and
				// sendChanges below still runs.
				log2("updateStatus_Benzin", "EXCEPTION beim Lesen der Meldungen: "
																				+ ex.getLocalizedMessage());
			}
		}

		// false means only differences from the last snapshot are sent.
		sendChanges(false);
	}
	
	/**
	 * Refreshes the timestamp if the code is present, adds it if absent, removes it when inactive;
	 * an inactive code that is absent is a no-op.
	 */
	public void updateWarning(final int warning_code, final boolean active, final long timestamp) {
		synchronized(warnings) {
			TimestampedWarning warn = getWarning(warning_code);
			if (active) {
				if (warn != null)
					warn.timestamp = timestamp;
				else
					warnings.add(new TimestampedWarning(warning_code, timestamp));
			}
			else if (warn != null)
				warnings.remove(warn);
		}
	}
	
	/**
	 * Same add, refresh or remove rule as updateWarning; refreshing resets the expiry clock for
	 * codes with a nonzero timeout.
	 */
	public void updateError(final int error_code, final boolean active, final long timestamp) {
		synchronized(errors) {
			TimestampedError err = getError(error_code);
			if (active) {
				if (err != null)
					err.timestamp = timestamp;
				else
					errors.add(new TimestampedError(error_code, timestamp));
			}
			else if (err != null)
				errors.remove(err);
		}
	}
	
	// send current errors and warnings
	public void requestStatusUpdate() {
		sendChanges(true);
	}
	
	/**
	 * The getters prune expired entries, so expiries only become visible here; each unchanged list
	 * is passed as null, while the status is always passed and only triggers a send when it
	 * differs.
	 */
	private void sendChanges(final boolean send_always) {
		int[] current_errors = getErrors();
		int[] current_warnings = getWarnings();
		// Read once, so the value sent and the value saved as last_status are the same even if
		// status changes concurrently.
		final int current_status = status;

		if (send_always) {
			hardware.updateState(current_status, current_errors, current_warnings);
			// update saved values for differential updates
			last_status = current_status;
			last_errors = current_errors;
			last_warnings = current_warnings;
			return;
		}

		// A null list tells hardware.updateState that this part is unchanged; last_errors is only
		// replaced when something actually changed.
		if (intarray_equals(current_errors, last_errors))
			current_errors = null;
		else last_errors = current_errors;

		if (intarray_equals(current_warnings, last_warnings))
			current_warnings = null;
		else last_warnings = current_warnings;

		boolean sendStatus = false;
		if (current_status != last_status) {
			sendStatus = true;
		}
		// Saved even when unchanged, which is harmless because it then equals the old value.
		last_status = current_status;

		if (sendStatus || current_errors != null || current_warnings != null)
			hardware.updateState(current_status, current_errors, current_warnings);
	}

	/**
	 * Linear search by code; it is also called from methods that already hold the lock, which
	 * works because Java monitors are reentrant.
	 */
	private TimestampedError getError(final int code) {
		synchronized(errors) {
			Iterator<TimestampedError> iterator = errors.iterator();
			while (iterator.hasNext()) {
				TimestampedError err = iterator.next();
				if (err.code == code)
					return err;
			}
			return null;
		}
	}
	
	private TimestampedWarning getWarning(final int code) {
		synchronized(warnings) {
			Iterator<TimestampedWarning> iterator = warnings.iterator();
			while (iterator.hasNext()) {
				TimestampedWarning warn = iterator.next();
				if (warn.code == code)
					return warn;
			}
			return null;
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * Returns false for an empty array.
	 */
	public boolean isInState(int[] states) {
		for (int item : states)
			if (status == item)
				return true;
		return false;
	}
	
	/**
	 * Walks backwards so removing index i does not shift entries not yet visited; e.g. [A, B, C]
	 * with B expired gives buffer [C, A] and a copied result of length 2, so codes come out in
	 * reverse insertion order.
	 */
	public int[] getErrors() {
		synchronized(errors) {
			final long time = System.currentTimeMillis();
			final int rawcount = errors.size();
			int count = 0;
			int[] buffer = new int[rawcount];
		
			for (int i = rawcount - 1; i >= 0; i--) {
				TimestampedError err = errors.elementAt(i);
				if (err.isTimedout(time))
					errors.remove(i);
				else {
					buffer[count] = err.code;
					++count;
				}
			}
		
			// When nothing expired the buffer is already full and is returned without copying.
			if (count == rawcount)
				return buffer;
			else {
				int[] result = new int[count];
				System.arraycopy(buffer, 0, result, 0, count);
				return result;
			}
		}
	}

	/**
	 * Same backwards pruning as getErrors, using the warnings' own timeouts.
	 */
	public int[] getWarnings() {
		synchronized(warnings) {
			final long time = System.currentTimeMillis();
			final int rawcount = warnings.size();
			int count = 0;
			int[] buffer = new int[rawcount];
		
			for (int i = rawcount - 1; i >= 0; i--) {
				TimestampedWarning warn = warnings.elementAt(i);
				if (warn.isTimedout(time))
					warnings.remove(i);
				else {
					buffer[count] = warn.code;
					++count;
				}
			}
		
			if (count == rawcount)
				return buffer;
			else {
				int[] result = new int[count];
				System.arraycopy(buffer, 0, result, 0, count);
				return result;
			}
		}
	}
	
	/**
	 * force_update true sends the full state; false sends only what differs from the last
	 * snapshot, which here always includes the status if it was not already Unknown.
	 */
	public void setToUnconnectedState(final boolean clearErrorsAndWarnings, final boolean force_update) {
		status = WGA3_STATUS_Unknown;
		
		if (clearErrorsAndWarnings) {
			synchronized(errors) {
				errors.clear();
			}
			synchronized(warnings) {
				warnings.clear();
			}
		}
		
		sendChanges(force_update);
	}
	
	/**
	 * Keeps both lists and forces a full send with status Unknown.
	 */
	public void clearStatus() {
		status = WGA3_STATUS_Unknown;
		sendChanges(true);
	}
	
	/**
	 * sendChanges runs after this lock is released, since it takes both list locks in turn.
	 */
	public void clearErrors() {
		// Both the errors lock and this lock are released before sendChanges, which takes each
		// list lock separately.
		synchronized (errors) {
			errors.clear();
		}
		sendChanges(true);
	}
	
	public void clearWarnings() {
		synchronized (warnings) {
			warnings.clear();
		}
		sendChanges(true);
	}

	public void clearErrorsAndWarnings() {
		synchronized (errors) {
			errors.clear();
		}
		synchronized (warnings) {
			warnings.clear();
		}
		sendChanges(true);
	}
	
	// removes a single error and sends the update if it was present
	public void removeError(final int error_code) {
		// sendChanges runs outside the lock and only when the code was actually present, so
		// removing an absent code sends nothing.
		TimestampedError found_error = null;
		synchronized (errors) {
			for (TimestampedError err : errors)
				if (err.code == error_code) {
					found_error = err;
					break;
				}
			
			if (found_error != null)
				errors.remove(found_error);
		}
		
		if (found_error != null)
			sendChanges(true);
	}
	
	// anything besides the errors from lookup of the current error list
	public boolean otherErrorsExistThan(final int[] lookup) {
		// Uses getErrors, so expired codes are pruned first; with no errors the result is false,
		// and with an empty lookup it is true as soon as one error exists.
		for (int error : getErrors()) {
			boolean error_allowed = false;
			
			// search for the error in the lookup array (containsValue)
			for (int candidate : lookup)
				if (candidate == error) {
					error_allowed = true;
					break;
				}
		
			// if we finish checking the lookup array without finding the error, we have an other error
			if (!error_allowed)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Also prunes expired errors as a side effect of getErrors.
	 */
	public boolean errorsExist() {
		final int[] current_errors = getErrors();
		if (current_errors.length > 0) return true;
		return false;
	}
	
	/**
	 * Checks the required code first, then the not-OK code, refreshing the timestamp of the first
	 * one found; both have timeout 0 in getTimeoutForError, so neither expires by time.
	 */
	public boolean errorLeaktestExists() {
		synchronized(errors) {
			TimestampedError err_leak = getError(WGA3_ERROR_LecktestErforderlich);
		
			if (err_leak != null && !err_leak.isTimedout(System.currentTimeMillis())) {
				err_leak.timestamp = System.currentTimeMillis();
				return true;
			}
		
			err_leak = getError(WGA3_ERROR_Lecktest_NOK);
		
			if (err_leak != null && !err_leak.isTimedout(System.currentTimeMillis())) {
				err_leak.timestamp = System.currentTimeMillis();
				return true;
			}
		
			return false;	
		}
	}
	
	/**
	 * Same pattern as errorLeaktestExists for the two zero-gas codes, both also with timeout 0.
	 */
	public boolean errorNullgasExists() {
		synchronized(errors) {
			TimestampedError err_nullgas = getError(WGA3_ERROR_NullgasJustierungErforderlich);

			if (err_nullgas != null && !err_nullgas.isTimedout(System.currentTimeMillis())) {
				err_nullgas.timestamp = System.currentTimeMillis();
				return true;
			}

			err_nullgas = getError(WGA3_ERROR_NullgasJustierung_NOK);

			if (err_nullgas != null && !err_nullgas.isTimedout(System.currentTimeMillis())) {
				err_nullgas.timestamp = System.currentTimeMillis();
				return true;
			}

			return false;	
		}
	}
	
	/**
	 * Any one of the three flow codes is enough; these arrive only as messages, so each counts for
	 * 10 s after its last report.
	 */
	public boolean errorLowFlowExists() {
		for (final int err : getErrors()) {
			switch (err) {
				case WGA3_ERR_MB_LOW_FLOW:
				case WGA3_ERR_MB_OUT_FLOW:
				case WGA3_ERR_MB_IN_FLOW:
					return true;

			}
		}
		
		return false;
	}
	
	/**
	 * Looks only at the HC-limit code, not at HcResidue_NOK.
	 */
	public boolean errorHcResidueExists() {
		synchronized(errors) {
			TimestampedError err_hc = getError(WGA3_ERROR_HcLimitErreicht);

			if (err_hc != null && !err_hc.isTimedout(System.currentTimeMillis())) {
				err_hc.timestamp = System.currentTimeMillis();
				return true;
			}

			return false;
		}
	}
	
	// true only if zero gas calibration errors are the only current errors
	public boolean zerocalNeeded() {
		// Examples: [521] gives true, [521, 162] gives false, and an empty list gives false
		// because cal_required stays false.
		boolean cal_required = false;
		boolean other_errors = false;
		
		for (final int err : getErrors()) {
			switch (err) {
				case WGA3_ERROR_NullgasJustierungErforderlich:
				case WGA3_ERROR_NullgasJustierung_NOK:
					cal_required = true;
				break;
				default:
					other_errors = true;
				break;
			}
		}
		return cal_required && !other_errors;
	}
	
	/*
	 * utility functions
	 */
	public static boolean containsValue(int[] list, int value) {
		for (int item : list)
			if (item == value)
				return true;
		return false;
	}

	/**
	 * Joins with commas and no trailing separator; e.g. [1, 2, 3] gives "1,2,3" and an empty array
	 * gives an empty string.
	 */
	public static String concatItems(int[] list)
	{
		StringBuffer sb = new StringBuffer();

		for (int item : list) {
			if(sb.length() > 0) {
				sb.append(',');
			}
			sb.append(item);
		}
		
		return new String(sb);
	}
	
	/*
	 * log functions
	 */
	private void log2(String function, String description)
	{
		// Writes to standard output without a timestamp; used for the exception in the message
		// loop.
		System.out.println("Log.....: " + getClass().getSimpleName() + "." + 
		function + ": " + description);
	}
	  
	private void log4(String function, String description)
	{
		// Like log2 but prefixed with the current time in milliseconds; used for every message
		// read.
		System.out.println("Log....." + System.currentTimeMillis() + ": " + 
		getClass().getSimpleName() + "." + 
		function + ": " + description);
	}
	
	/**
	 * Inner class holding one error code, the time it was last added or refreshed, and its timeout
	 * in milliseconds, where 0 means it never expires by time.
	 */
	private class TimestampedError {
		public long timestamp;
		public int code;
		public int timeout;
	
		public TimestampedError(final int code, final long timestamp) {
			this.code = code;
			this.timestamp = timestamp;
			
			this.timeout = getTimeoutForError(code);
		}
		
		/**
		 * Fixed when the entry is created; the zero list is exactly the codes updateStatus sets or
		 * removes from status bits.
		 */
		public int getTimeoutForError(final int error_code) {
			switch (error_code) {
				/*
				 * stateless errors -> cleared per status message
				 */
				case WGA3_ERROR_LecktestErforderlich:
				case WGA3_ERROR_NullgasJustierungErforderlich:
				case WGA3_ERROR_PruefgasJustierungErforderlich:
				case WGA3_ERROR_HcLimitErreicht:
				case WGA3_ERROR_MessbankWartungErforderlich:
				case WGA3_ERROR_EichfreigabeTreiberErforderlich:
				case WGA3_ERROR_EichfreigabeSoftwareErforderlich:
				case WGA3_ERROR_Lecktest_NOK:
				case WGA3_ERROR_HcResidue_NOK:
				case WGA3_ERROR_NullgasJustierung_NOK:
				case WGA3_ERROR_PumpeSteht:
				
				case WGA3_ERR_MB_O2_DATA:
				case WGA3_ERR_MB_NOX_DATA:
				case WGA3_ERR_MB_O2_SENSOR:
				case WGA3_ERR_MB_NOX_SENSOR:
					return 0;
				// all other errors auto timeout
				default:
					return ERROR_DEFAULT_TIMEOUT;
			}
		}
	
		/**
		 * Strictly greater than, so with timestamp 5000 and timeout 10000 the entry is still live
		 * at 15000 and expired at 15001.
		 */
		public boolean isTimedout(final long time) {
			if (this.timeout == 0)
				return false;
			else if (time > this.timestamp + this.timeout)
				return true;
			else return false;
		}
	}
	
	/**
	 * Warning counterpart of TimestampedError, with its own timeout table.
	 */
	private class TimestampedWarning {
		public long timestamp;
		public int code;
		public int timeout;

		public TimestampedWarning(final int code, final long timestamp)  {
			this.code = code;
			this.timestamp = timestamp;
		
			this.timeout = getTimeoutForWarning(code);
		}
		
		/**
		 * The two bit-driven warnings and message 35 never expire; any other code would last
		 * WARNING_DEFAULT_TIMEOUT, i.e. 2 s.
		 */
		public int getTimeoutForWarning(final int warning_code) {
			switch (warning_code) {
				/*
				 * stateless warnings -> cleared per status message
				 */
				case WGA3_WARNING_PruefgasJustierungBaldErforderlich:
				case WGA3_WARNING_MessbankWartungBaldErforderlich:
				case WGA3_WARNING_O2_SENSOR:
					return 0;
				// all other warnings auto timeout
				default:
					return WARNING_DEFAULT_TIMEOUT;
			}
		}
		
		/**
		 * Same rule as for errors: with timeout 2000 and timestamp 0, expired from 2001 on.
		 */
		public boolean isTimedout(final long time) {
			if (this.timeout == 0)
				return false;
			else if (time > this.timestamp + this.timeout)
				return true;
			else return false;
		}
	}
}
