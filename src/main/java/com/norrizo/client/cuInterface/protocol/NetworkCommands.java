/*
 * Maps each protocol command to the four-character code sent to the control unit, and maps a
 * received code back to its command. A static block fills a lookup map from every constant's code
 * once all constants exist. getEnumFromValue looks only at the first four characters of the text,
 * so a code that is followed by payload still resolves.
 */
package com.norrizo.client.cuInterface.protocol;

import java.util.HashMap;
import java.util.Map;

public enum NetworkCommands {
    FIND_CU("FIND"),
    GET_ALL("GETA"),
    RESET_ALL("FRMT"),
    ATTACH("ATTC"),
    STOP_ATTACHMENT("STOP"),
    ADD_NEW_UNIT("NEWU"),
    DELETE_UNIT("DELU"),
    UPDATE_UNIT("UPDU"),
    UNIT_OPERATION("UNOP"),
    GET_UNIT_STATUS("GETU"),
    LOCK_UNIT("LCKU"),
    UPDATE_ZONE("UPDZ"),
    MOVE_ZONE("MOVZ"),
    DELETE_ZONE("DELZ"),
    CREATE_TIMER("ADTM"),
    UPDATE_TIMER("UPTM"),
    DELETE_TIMER("DLTM"),
    ADD_VIRTUAL("ADDV"),
    EDIT_VIRTUAL("UPDV"),
    CREATE_USER("CUSR"),
    DELETE_USER("DUSR"),
    UPDATE_USER("UUSR"),
    GET_USERS_LIST("GUSL"),
    GET_USER("GUSR"),
    ADD_DEVICES("ADDD"),
    REGISTER_DEVICE("REGD"),
    DELETE_DEVICE("DDEV"),
    SET_TIME("SETT"),
    SET_NAME("SETN"),
    GET_STATISTICS("STAT"),
    SET_COMMUNICATION_PARAMS("SCOM"),
    SET_ADDRESS("SETA"),
    SET_PIN("SETP"),
    SET_USER_PASSWORD("SUPS"),
    BACKUP_CU("BKPC"),
    RESTORE_CU("RSTC"),
    DELETE_BACKUP("RMBK"),
    BACKUPS_LIST("BKLS"),
    GET_BACKUP_FILE("GBKU"),
    RESTORE_FROM_BACKUP_FILE("RSFB"),
    GATHER_STATS("GSTE"),
    GET_GATHER_STATS("GGST"),
    GET_EU_VERSION("GEUV"),
    GET_AP_VERSION("GAPV"),
    GET_COMMUNICATION_STATISTICS("GCST"),
    SET_TIMED_DEFAULT("STDF"),
    GET_TIMED_DEFAULT("GTDF"),
    GET_FULL_UNITS_LIST("GFUL"),
    GET_PHYSICAL_IR_ITEMS("GPII"),
    LEARN_IR_COMMAND("LNIR"),
    NEW_IR_COMMAND("NIRC"),
    UPDATE_IR_COMMAND("UIRC"),
    MOVE_IR_COMMAND("MVIR"),
    DELETE_IR_COMMAND("DLIR"),
    CANCEL_IR_COMMAND("CLIR"),
    SET_HOLIDAY_STATE("SHDS"),
    SET_AUTO_HOLIDAY_STATE("STAH"),
    SET_LOCATION("STLC"),
    UPDATE_ALARM_SETTINGS("UALM"),
    GET_ALARM_SETTINGS("GALS"),
    SET_SHOW_ALARM("SSAL"),
    UPDATE_ALARM_SCENARIO("UALS"),
    REGISTER_NOTIFICATION_TOKEN("RGNT"),
    CAMERA_DISCOVERY("CDSC"),
    ;

    /**
     * Length of every code string; getEnumFromValue cuts incoming text to this many characters
     * before the lookup.
     */
    private static final int COMMAND_SIZE = 4;
    /**
     * Filled once in the static block and only read after that; keys are the four-character codes.
     */
    private static final Map<String, NetworkCommands> valueToTypeMap = new HashMap<>();
    public String value = null;

    static {
        // Runs after every constant is built, so each value is already set. If two constants
        // shared a code, the later one in declaration order would replace the earlier in the map.
        for (NetworkCommands type : NetworkCommands.values()) {
            valueToTypeMap.put(type.value, type);
        }
    }

    NetworkCommands(String value) {
        this.value = value;
    }

    /**
     * Example: "GETU" followed by any payload yields GET_UNIT_STATUS. An unknown code returns
     * null, text shorter than four characters throws StringIndexOutOfBoundsException, and null
     * text throws NullPointerException.
     */
    public static NetworkCommands getEnumFromValue(String enumStr) {
        return valueToTypeMap.get(enumStr.substring(0, COMMAND_SIZE));
    }


}
