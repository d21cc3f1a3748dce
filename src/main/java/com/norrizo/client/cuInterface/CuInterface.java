/*
 * Turns app requests into text commands for the central unit and turns its replies into callbacks.
 * Most public methods build a command string, usually a NetworkCommands prefix followed by a JSON
 * body from Globals.gson or hand-built text. They pass it to Globals.connectionManager together
 * with an anonymous CuAsyncSend.ResponseHandler, which handles the reply. That handler sorts the
 * reply into failure or success and passes the outcome through applyHandler, the single path to
 * the caller's CuResponseHandler. Many handlers also catch a reply starting with "Error:Forbidden"
 * and call handleForbiddenResponse, which lowers the current user's role and announces it with a
 * local broadcast. The class keeps no state of its own; it reads and writes shared Globals fields
 * such as currentCentralUnit, currentUser and the stored CuData.
 */
package com.norrizo.client.cuInterface;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.camera.DiscoveredCamera;
import com.norrizo.client.cuInterface.protocol.AddTimerResponse;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.cuInterface.protocol.AddressResponse;
import com.norrizo.client.cuInterface.protocol.AttachResponse;
import com.norrizo.client.cuInterface.protocol.BackupsListResponse;
import com.norrizo.client.cuInterface.protocol.CommunicationParams;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.client.cuInterface.protocol.GetBackupResponse;
import com.norrizo.client.cuInterface.protocol.GetVersionResponse;
import com.norrizo.client.cuInterface.protocol.NetworkCommands;
import com.norrizo.client.cuInterface.protocol.RegistrationParams;
import com.norrizo.client.cuInterface.protocol.SetAutoHolidayParams;
import com.norrizo.client.cuInterface.protocol.SetHolidayParams;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.cuInterface.protocol.UnitItemResponse;
import com.norrizo.client.cuInterface.protocol.UnitItemValue;
import com.norrizo.client.cuInterface.protocol.UnitItemValueResponse;
import com.norrizo.client.cuInterface.protocol.ir.AddIRCommandParams;
import com.norrizo.client.cuInterface.protocol.ir.DeleteIRCommandParams;
import com.norrizo.client.cuInterface.protocol.ir.GetListResponse;
import com.norrizo.client.cuInterface.protocol.ir.GetPhysicalIRListResponse;
import com.norrizo.client.cuInterface.protocol.ir.LearnIRCommandParams;
import com.norrizo.client.cuInterface.protocol.ir.LearnIRCommandResponse;
import com.norrizo.client.cuInterface.protocol.users.AddDevicesParams;
import com.norrizo.client.cuInterface.protocol.users.BackupFileData;
import com.norrizo.client.cuInterface.protocol.users.CreateUserResponse;
import com.norrizo.client.cuInterface.protocol.users.DeleteDeviceParams;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceParams;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceResponse;
import com.norrizo.client.cuInterface.protocol.users.UpdateUserParams;
import com.norrizo.client.cuInterface.protocol.users.UserParams;
import com.norrizo.client.cuInterface.protocol.users.UsernamePasswordObject;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.network.NetworkListenerInterface;
import com.norrizo.client.network.NetworkManager;
import com.norrizo.client.wizards.model.MoveIRCommandParams;
import com.norrizo.data.BroadCastMessage;
import com.norrizo.data.CuData;
import com.norrizo.data.CuLocation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.TimerItem;
import com.norrizo.data.UnitItem;
import com.norrizo.data.alarm.AlarmMode;
import com.norrizo.data.alarm.AlarmSettings;
import com.norrizo.data.alarm.UpdateAlarmScenarioParams;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.utils.StringTools;
import com.norrizo.utils.Tools;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * All methods are static. Most reply handlers check in the same order: a null reply is a failure;
 * a reply beginning with "error:" is a failure carrying the raw text, and in many methods so is
 * "Error:Forbidden"; otherwise the text is parsed with Globals.gson. What counts as success, and
 * whether the output is the parsed object, the raw text or null, differs from method to method, so
 * check each one before relying on the output's type.
 */
public class CuInterface {

    public static String TAG = "CuInterface";

    /**
     * Returns the static CuAsyncSend.lastCommandTime as it stands; nothing here sets it, and every
     * caller of CuAsyncSend shares the same value.
     */
    public static long lastCommandTime() {
        return CuAsyncSend.lastCommandTime;
    }

    /**
     * This form of discovery goes through Globals.broadcastManager with Globals.FIND_TIMEOUT
     * rather than the connection manager. The listener gets whatever that manager delivers,
     * without the parsing done by the overload below.
     */
    public static void find(NetworkListenerInterface handler) {
        Globals.broadcastManager.broadcast(NetworkCommands.FIND_CU.value, Globals.FIND_TIMEOUT, handler);
    }

    /**
     * This form of discovery uses the connection manager's SendCancel path rather than Send.
     * Success requires a reply that parses as CuData with a non-empty CUVersion, and the parsed
     * CuData is then the output. A reply that parses but has no CUVersion, such as {}, is reported
     * as a failure with the raw text.
     */
    public static void find(CuResponseHandler handler) {
        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("NorriZoApp", "find.response->" + result);

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuData response = Globals.gson.fromJson(result, CuData.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (!StringTools.isNullOrEmpty(response.CUVersion)) {
                            CuInterface.applyHandler(handler, response, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                // Reached only when parsing threw, because every other branch above returns first;
                // the exception has been logged and the caller sees a failure with null output.
                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.SendCancel(NetworkCommands.FIND_CU.value, asyncResponseHandler);
    }

    // set CU address
    public static void setCUAddress(String ip, int port, CuResponseHandler handler) {

        String command;
        // With an ip, the body carries both fields; with a null ip, only the port goes out, so
        // port 8080 gives {"port":8080}. The ip is put inside quotes without JSON escaping.
        if (ip != null) {
            command = String.format("{\"ip\":\"%s\", \"port\":%d}", ip, port);
        } else {
            command = String.format("{\"port\":%d}", port);
        }

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        AddressResponse response = Globals.gson.fromJson(result, AddressResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, response, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.SET_ADDRESS.value + command, asyncResponseHandler);
    }

    /**
     * Sends the same SET_ADDRESS command as the overload above, but always with both fields taken
     * from centralUnit. The reply is parsed only as CuStatusResponse, so on success the caller
     * gets the reply text rather than a parsed object. A null centralUnit throws here before
     * anything is sent.
     */
    public static void setCUAddress(CentralUnitLocal centralUnit, CuResponseHandler handler) {
        String command = String.format("{\"ip\":\"%s\", \"port\":%d}", centralUnit.ip, centralUnit.port);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.SET_ADDRESS.value + command, asyncResponseHandler);
    }

    /**
     * Serialises the whole CommunicationParams object as the body. Success needs status OK, and
     * both success and a non-OK failure pass the raw reply text.
     */
    public static void setCommunicationParams(CommunicationParams communicationParams, CuResponseHandler handler) {
        String command = Globals.gson.toJson(communicationParams);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.SET_COMMUNICATION_PARAMS.value + command, asyncResponseHandler);
    }

    /**
     * Fetches the full central-unit state and stores it globally rather than handing it back. On
     * success the caller receives only the raw reply text and must read the parsed data from
     * Globals.
     */
    public static void getAll(CuResponseHandler handler) {
        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuData cuData = Globals.gson.fromJson(result, CuData.class);
                        if (cuData == null) {
                            CuInterface.applyHandler(handler, null, true);
                            return;
                        }

                        // Replaces the reply's CUIP with the one held by the current unit, so the
                        // stored address is the one already known to the app. With no current
                        // unit, the parsed value stays.
                        if (Globals.currentCentralUnit != null) {
                            cuData.CUIP = Globals.currentCentralUnit.CUIP;
                        }

                        // update() runs before Globals.updateCuData, so whatever it derives is in
                        // place before the data is stored. A parse that gives null, such as an
                        // empty reply, fails with null output before anything is stored.
                        cuData.update();
                        Globals.updateCuData(cuData);
                        CuInterface.applyHandler(handler, result, false);
                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.GET_ALL.value, asyncResponseHandler);
    }

    /**
     * Sent as an ordinary unit operation on the ALARM_SYSTEM type, with a fixed first argument of
     * 0 and the mode's ordinal as the value. Reordering the AlarmMode constants therefore changes
     * what is sent for each mode; the third constant, for example, is sent as 2.
     */
    public static void setAlarmMode(AlarmMode mode, CuResponseHandler handler) {
        UnitItemOperation operation = new UnitItemOperation(0, EndUnitType.ALARM_SYSTEM.getValue(), mode.ordinal());
        performUnitOperation(operation, handler);
    }

    /**
     * Success needs status OK. Both success and failure carry the raw reply text, not a parsed
     * object.
     */
    public static void performUnitOperation(UnitItemOperation operationObject, CuResponseHandler handler) {

        Log.d("NorriZoApp", "performUnitOperation");

        String command = Globals.gson.toJson(operationObject);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                // The prefix checks are case-sensitive, so "error:" and "Error:Forbidden" are
                // separate cases. Only the second lowers the user's role before the failure is
                // reported.
                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.UNIT_OPERATION.value + command, asyncResponseHandler);
    }

    /**
     * Uses Globals.ATTACH_TIMEOUT instead of the default timeout. No status field is checked: a
     * parsed AttachResponse counts as success only when its type is non-zero, and then the parsed
     * object is the output.
     */
    public static void attachNewUnit(RegistrationParams registrationObject, CuResponseHandler handler) {
        String command = Globals.gson.toJson(registrationObject);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        AttachResponse response = Globals.gson.fromJson(result, AttachResponse.class);
                        // A type of 0 is treated the same as a reply that parsed to nothing: a
                        // failure with the raw text.
                        if (response == null || response.type == 0) {
                            CuInterface.applyHandler(handler, result, true);
                        } else {
                            CuInterface.applyHandler(handler, response, false);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.ATTACH.value + command, Globals.ATTACH_TIMEOUT, asyncResponseHandler);
    }

    /**
     * Sent through SendCancel with no body. The reply is compared as plain text: only OK, in any
     * letter case, is success. Anything else, including an "error:" reply, reaches the handler as
     * a failure with that text.
     */
    public static void stopAttachment(CuResponseHandler handler) {

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                try {
                    if (result.equalsIgnoreCase("OK")) {
                        CuInterface.applyHandler(handler, result, false);
                    } else {
                        CuInterface.applyHandler(handler, result, true);
                    }
                    return;
                } catch (Exception e) {
                    OrLogger.exception(e);
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.SendCancel(NetworkCommands.STOP_ATTACHMENT.value, asyncResponseHandler);
    }

    /**
     * Unlike most methods here, a non-OK status still passes the parsed UnitItemResponse with
     * error set to true, so callers can read fields from a failed reply. A null parse passes null
     * rather than the raw text.
     */
    public static void addNewUnit(AddUnitParams addUnitObject, CuResponseHandler handler) {
        String command = Globals.gson.toJson(addUnitObject);

        Log.d("NorriZoApp", "addNewUnit(commandJson)->" + command);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        UnitItemResponse response = Globals.gson.fromJson(result, UnitItemResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, null, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, response, false);
                        } else {
                            CuInterface.applyHandler(handler, response, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.ADD_NEW_UNIT.value + command, asyncResponseHandler);
    }

    /**
     * Takes the same body type as addNewUnit, but the reply is parsed only as CuStatusResponse, so
     * the handler receives raw text in both outcomes.
     */
    public static void updateUnit(AddUnitParams addUnitObject, CuResponseHandler handler) {
        String command = Globals.gson.toJson(addUnitObject);

        Log.d("NorriZoApp", "updateUnit(commandJson)->" + command);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.UPDATE_UNIT.value + command, asyncResponseHandler);
    }

    /**
     * The body is built by hand from two fields: unitId 5 and type 3 give {"unitId":5,"type":3}.
     * Nothing else from unitItem is sent.
     */
    public static void deleteUnit(UnitItem unitItem, CuResponseHandler handler) {
        String command = "{\"unitId\":" + unitItem.unitId + ",\"type\":" + unitItem.type + "}";

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.DELETE_UNIT.value + command, asyncResponseHandler);
    }

    /**
     * Serialises the whole zone as the body, whereas deleteZone below sends only the zone's id.
     */
    public static void updateZone(NorriZoZone norriZoZone, CuResponseHandler handler) {
        String command = Globals.gson.toJson(norriZoZone);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.UPDATE_ZONE.value + command, asyncResponseHandler);
    }

    /**
     * The body holds only the zone id; id 7 gives {"id":7}.
     */
    public static void deleteZone(NorriZoZone norriZoZone, CuResponseHandler handler) {
        String command = "{\"id\":" + norriZoZone.id + "}";

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.DELETE_ZONE.value + command, asyncResponseHandler);
    }

    /**
     * On OK, the parsed AddTimerResponse is the output, so the caller can read its fields. A null
     * parse or a non-OK status passes the raw text.
     */
    public static void addTimer(TimerItem timerItem, CuResponseHandler handler) {
        String command = Globals.gson.toJson(timerItem);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        AddTimerResponse response = Globals.gson.fromJson(result, AddTimerResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, response, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.CREATE_TIMER.value + command, asyncResponseHandler);
    }

    /**
     * Sends the same serialised TimerItem as addTimer, but success passes only the raw reply text.
     */
    public static void updateTimer(TimerItem timerItem, CuResponseHandler handler) {
        String command = Globals.gson.toJson(timerItem);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.UPDATE_TIMER.value + command, asyncResponseHandler);
    }

    /**
     * Only timerId is sent; timerId 12 gives {"timerId":12}.
     */
    public static void deleteTimer(TimerItem timerItem, CuResponseHandler handler) {
        String command = "{\"timerId\":" + timerItem.timerId + "}";

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.DELETE_TIMER.value + command, asyncResponseHandler);
    }

    /**
     * Uses Globals.STATISTICS_TIMEOUT. Any reply that parses to a non-null array is success,
     * including an empty array [], and no per-entry status is checked. Only "error:" is recognised
     * as an error prefix here; there is no Forbidden handling.
     */
    public static void getStatistics(CuResponseHandler handler) {

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        SingleEuStatus[] singleEuStatuses = Globals.gson.fromJson(result, SingleEuStatus[].class);
                        if (singleEuStatuses != null) {
                            CuInterface.applyHandler(handler, singleEuStatuses, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.GET_STATISTICS.value, Globals.STATISTICS_TIMEOUT, asyncResponseHandler);
    }

    /**
     * Sends the same unitId and type body as deleteUnit, with Globals.DEFAULT_COMMAND_TIMEOUT. Any
     * non-null parsed SingleEuStatus is success, whatever its contents.
     */
    public static void getUnitStatus(UnitItem unit, CuResponseHandler handler) {
        String command = "{\"unitId\":" + unit.unitId + ",\"type\":" + unit.type + "}";

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("getUnitStatus", "response->" + result);
                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        SingleEuStatus singleEuStatus = Globals.gson.fromJson(result, SingleEuStatus.class);
                        if (singleEuStatus != null) {
                            CuInterface.applyHandler(handler, singleEuStatus, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.GET_UNIT_STATUS.value + command, Globals.DEFAULT_COMMAND_TIMEOUT, asyncResponseHandler);
    }

    /**
     * The name is appended to the command as it is, with no JSON wrapping or escaping, so the
     * central unit receives exactly the text given.
     */
    public static void defineCentralUnitName(String name, CuResponseHandler handler) {

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.SET_NAME.value + name, asyncResponseHandler);
    }

    public static void setTimeIntervalSince1970(TimeZone timeZone, String timezoneIdentifier, CuResponseHandler handler) {
        // getTimeInMillis counts milliseconds since the epoch and does not depend on the zone
        // passed in. The zone matters only through the offset computed next.
        Calendar calDateTime = Calendar.getInstance(timeZone);

        long timeIntervalSince1970 = calDateTime.getTimeInMillis();
        // The offset is looked up from the zone's ID, while the name field comes from the separate
        // timezoneIdentifier argument; the two are not checked against each other.
        int timeZoneInterval = Tools.getTimeZoneOffsetByName(timeZone.getID());

        // timezoneIdentifier is placed inside quotes without escaping; both numbers are written
        // with %d, and the time is a long.
        String command = String.format("{\"time\":%d, \"timeZone\":%d, \"timeZoneName\":\"%s\"}", timeIntervalSince1970, timeZoneInterval, timezoneIdentifier);

        Log.d("NorriZoApp", "command->" + command);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.SET_TIME.value + command, asyncResponseHandler);
    }

    /**
     * Sends RESET_ALL with no body. Success needs status OK and passes the raw text.
     */
    public static void formatCentralUnit(CuResponseHandler handler) {

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse response = Globals.gson.fromJson(result, CuStatusResponse.class);
                        if (response == null) {
                            CuInterface.applyHandler(handler, result, true);
                        } else if (response.status == CuStatusResponse.OperationStatus.OK) {
                            CuInterface.applyHandler(handler, result, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.RESET_ALL.value, asyncResponseHandler);
    }

    /**
     * The flag is sent as the digit 1 or 0 appended to the command. Success is only the exact text
     * OK, compared case-sensitively, unlike stopAttachment. Any other reply, including JSON, is a
     * failure carrying that text.
     */
    public static void gatherStatistics(boolean flag, CuResponseHandler handler) {

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    if (result.equals("OK")) {
                        CuInterface.applyHandler(handler, result, false);
                        return;
                    }
                }

                CuInterface.applyHandler(handler, result, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.GATHER_STATS.value + (flag == true ? "1" : "0"), asyncResponseHandler);
    }

    /**
     * Reads the same setting back: a reply of 1 gives Boolean.TRUE and 0 gives Boolean.FALSE, both
     * as success. Any other text, such as "true" or "1" with trailing whitespace, is a failure
     * with the raw reply.
     */
    public static void getGatherStatistics(CuResponseHandler handler) {

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    if (result.equals("1")) {
                        CuInterface.applyHandler(handler, Boolean.TRUE, false);
                        return;
                    } else if (result.equals("0")) {
                        CuInterface.applyHandler(handler, Boolean.FALSE, false);
                        return;
                    }
                }

                CuInterface.applyHandler(handler, result, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.GET_GATHER_STATS.value, asyncResponseHandler);
    }

    /**
     * Checks local state only and sends nothing, so the handler runs before this method returns.
     * The output is always null. error is true when there is no current unit or either certificate
     * is null or empty, and false only when both certificates are present.
     */
    public static void checkDeviceRegistration(CuResponseHandler handler) {

        if (Globals.currentCentralUnit == null) {
            CuInterface.applyHandler(handler, null, true);
            return;
        }

        if (StringTools.isNullOrEmpty(Globals.currentCentralUnit.deviceCertificate) ||
                StringTools.isNullOrEmpty(Globals.currentCentralUnit.cuCertificate)) {
            CuInterface.applyHandler(handler, null, true);
        } else {
            CuInterface.applyHandler(handler, null, false);
        }
    }

    /**
     * Any parsed reply passes the CreateUserResponse itself, with error set by whether its status
     * is OK. Only a null parse falls back to the raw text.
     */
    public static void createNewUser(UserParams userParams, CuResponseHandler handler) {
        String command = Globals.gson.toJson(userParams);

        Log.d("NorriZoApp", "command->" + command);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("NorriZoApp", "response->" + result);

                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CreateUserResponse response = Globals.gson.fromJson(result, CreateUserResponse.class);

                        if (response != null) {
                            if (response.status == CuStatusResponse.OperationStatus.OK) {
                                CuInterface.applyHandler(handler, response, false);
                            } else {
                                CuInterface.applyHandler(handler, response, true);
                            }
                        } else {
                            CuInterface.applyHandler(handler,result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.CREATE_USER.value + command, asyncResponseHandler);
    }

    /**
     * Updates a user. The reply is not parsed. Any reply that arrives in time and does not start
     * with "error:" or "Error:Forbidden" counts as success and is passed on as text.
     */
    public static void updateUser(UpdateUserParams updateUserParams, CuResponseHandler handler) {
        String command = Globals.gson.toJson(updateUserParams);

        Log.d("NorriZoApp", "updateUser.commandJson->" + command);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("NorriZoApp", "updateUser.response->" + result);

                // Unlike the handlers above that check only for null, this one treats a set
                // timeout flag as a failure even when some text arrived.
                if (result == null || timeout) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler, result, true);
                    return;
                } else {
                    CuInterface.applyHandler(handler, result, false);
                }
            }
        };

        Globals.connectionManager.Send(NetworkCommands.UPDATE_USER.value + command, asyncResponseHandler);
    }

    /**
     * Only the method name is logged, not the command, which holds the serialised username and
     * password object. Adding the command to this log would write that object to the log. The
     * reply is not parsed, and any text without an error prefix is success.
     */
    public static void setUserPassword(UsernamePasswordObject usernamePasswordObject, CuResponseHandler handler) {
        String command = Globals.gson.toJson(usernamePasswordObject);

        Log.d("NorriZoApp", "setUserPassword");

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("NorriZoApp", "setUserPassword.response->" + result);

                if (result == null || timeout) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    CuInterface.applyHandler(handler, result, false);
                }
            }
        };

        Globals.connectionManager.Send(NetworkCommands.SET_USER_PASSWORD.value + command, asyncResponseHandler);
    }

    /**
     * The body is the user's email as plain text, not JSON. String.format turns a null email into
     * the text "null".
     */
    public static void deleteUser(NorriZoUser user, CuResponseHandler handler) {
        String command = String.format("%s", user.email);


        Log.d("NorriZoApp", "deleteUser.commandJson->" + command);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("NorriZoApp", "deleteUser.response->" + result);

                if (result == null || timeout) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        CuStatusResponse statusResponse = Globals.gson.fromJson(result, CuStatusResponse.class);

                        // Any parsed status object is success, whatever its status value, so
                        // callers must inspect the CuStatusResponse themselves.
                        if (statusResponse != null) {
                            CuInterface.applyHandler(handler, statusResponse, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.DELETE_USER.value + command, asyncResponseHandler);
    }

    /**
     * Sends GET_USER through the given NetworkManager with the default timeout, so the caller
     * chooses the connection. Only "error:" is treated as an error prefix, and a parsed
     * NorriZoUser is the output.
     */
    public static void getUserInfo(NetworkManager networkManager, CuResponseHandler handler) {
        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("NorriZoApp", "getUserInfo.response->" + result);

                if (result == null || timeout) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                } else {
                    try {
                        NorriZoUser norriZoUser = Globals.gson.fromJson(result, NorriZoUser.class);

                        if (norriZoUser != null) {
                            CuInterface.applyHandler(handler, norriZoUser, false);
                        } else {
                            CuInterface.applyHandler(handler, result, true);
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.GET_USER.value, Globals.DEFAULT_COMMAND_TIMEOUT, networkManager, asyncResponseHandler);
    }

    /**
     * Uses the connection manager's default NetworkManager.
     */
    public static void getUserInfo(CuResponseHandler handler) {
        NetworkManager networkManager = Globals.connectionManager.getDefaultNetworkManager();

        getUserInfo(networkManager, handler);
    }

    /**
     * Goes through sendCommand with NorriZoUser[].class, so any non-null parsed array, including
     * an empty one, is success.
     */
    public static void getUserList(CuResponseHandler handler) {

        Log.d(TAG, "getUserList");

        String command = "";

        sendCommand(NetworkCommands.GET_USERS_LIST, command, handler, NorriZoUser[].class);
    }

    public static void deleteDevice(DeleteDeviceParams deleteDeviceObject, CuResponseHandler handler) {
        // The body is built with String.format from userEmail and deviceId, both placed inside
        // quotes without escaping.
        String command = String.format("{\"userEmail\":\"%s\", \"deviceId\":\"%s\"}", deleteDeviceObject.userEmail, deleteDeviceObject.deviceId);

        Log.d("NorriZoApp", "deleteDevice.command->" + command);

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("NorriZoApp", "deleteDevice.response->" + result);

                if (result == null || timeout) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    try {
                        // A parse that gives null, such as an empty reply, still reaches the
                        // handler below as success, with null output.
                        CuStatusResponse statusResponse = Globals.gson.fromJson(result, CuStatusResponse.class);
                        // timeout is always false at this point, so any reply that parses and
                        // has no "error:" or "Error:Forbidden" prefix reaches the handler as success.
                        CuInterface.applyHandler(handler, statusResponse, timeout);
                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };


        // Passes a fixed 13000 where other calls use a Globals timeout constant.
        Globals.connectionManager.Send(NetworkCommands.DELETE_DEVICE.value + command, 13000, asyncResponseHandler);
    }

    public static void addDevice(AddDevicesParams addDevicesParams, CuResponseHandler handler) {
        Log.d(TAG, "addDevice");

        String command = Globals.gson.toJson(addDevicesParams);

        // The reply is parsed as CreateUserResponse. Whether its status decides success depends on
        // whether that class extends CuStatusResponse, which sendCommand checks at run time.
        sendCommand(NetworkCommands.ADD_DEVICES, command, handler, CreateUserResponse.class);
    }

    public static void registerDevice(RegisterDeviceParams registerDeviceParams, CuResponseHandler handler) {
        Log.d(TAG, "registerDevice");

        String command = Globals.gson.toJson(registerDeviceParams);

        // The reply is parsed as RegisterDeviceResponse, subject to the same class check in
        // sendCommand.
        sendCommand(NetworkCommands.REGISTER_DEVICE, command, handler, RegisterDeviceResponse.class);
    }

    public static void definePINCode(String pinCode, CuResponseHandler handler) {
        Log.d(TAG, "getDefaultPeriodTimedSwitch");

        // The PIN is appended as raw text, not JSON, and the reply is judged by its
        // CuStatusResponse status.
        sendCommand(NetworkCommands.SET_PIN, pinCode, handler);
    }

    public static void getEUVersion(int unitId, CuResponseHandler handler) {
        Log.d(TAG, "getDefaultPeriodTimedSwitch");

        // unitId 4 gives {"unitId":4}; the reply is parsed as GetVersionResponse.
        String command = "{\"unitId\":" + unitId + "}";

        sendCommand(NetworkCommands.GET_EU_VERSION, command, handler, GetVersionResponse.class);
    }

    public static void getAPVersion(CuResponseHandler handler) {
        Log.d(TAG, "getAPVersion");

        // Empty body, so the bare command prefix is sent.
        String command = "";

        sendCommand(NetworkCommands.GET_AP_VERSION, command, handler, GetVersionResponse.class);
    }

    /**
     * The caller supplies the full command text, which is appended unchanged; the reply is judged
     * by its status.
     */
    public static void backUpCUData(String command, CuResponseHandler handler) {
        Log.d(TAG, "backUpCUData");

        sendCommand(NetworkCommands.BACKUP_CU, command, handler);
    }

    public static void getBackupsList(CuResponseHandler handler) {
        Log.d(TAG, "getBackupsList");

        String command = "";

        sendCommand(NetworkCommands.BACKUPS_LIST, command, handler, BackupsListResponse.class);
    }

    public static void getBackupFile(String fileName, CuResponseHandler handler) {
        Log.d(TAG, "getBackup");

        // fileName is appended raw, and the reply is parsed as GetBackupResponse.
        sendCommand(NetworkCommands.GET_BACKUP_FILE, fileName, handler, GetBackupResponse.class);
    }

    /**
     * Serialises BackupFileData as the body, whereas restoreCUDataFromBackUp takes ready-made
     * text.
     */
    public static void restoreFromBackupFile(BackupFileData backupFileData, CuResponseHandler handler) {
        Log.d(TAG, "restoreFromBackupFile");

        String command = Globals.gson.toJson(backupFileData);

        sendCommand(NetworkCommands.RESTORE_FROM_BACKUP_FILE, command, handler);
    }

    public static void restoreCUDataFromBackUp(String command, CuResponseHandler handler) {
        Log.d(TAG, "restoreCUDataFromBackUp");

       sendCommand(NetworkCommands.RESTORE_CU, command, handler);
    }

    public static void setDefaultPeriodTimedSwitch(UnitItemValue unitItemValue, CuResponseHandler handler) {
        Log.d(TAG, "getDefaultPeriodTimedSwitch");

        String command = Globals.gson.toJson(unitItemValue);

        sendCommand(NetworkCommands.SET_TIMED_DEFAULT, command, handler);
    }

    /**
     * Serialises the same UnitItemValue type as the setter above; only this getter parses the
     * reply as UnitItemValueResponse.
     */
    public static void getDefaultPeriodTimedSwitch(UnitItemValue unitItemValue, CuResponseHandler handler) {
        Log.d(TAG, "getDefaultPeriodTimedSwitch");

        String command = Globals.gson.toJson(unitItemValue);

        sendCommand(NetworkCommands.GET_TIMED_DEFAULT, command, handler, UnitItemValueResponse.class);
    }

    public static void learnNewIRCommand(LearnIRCommandParams learnIRCommandParams, CuResponseHandler handler) {
        Log.d(TAG, "learnNewIRCommand");

        String command = Globals.gson.toJson(learnIRCommandParams);

        // The reply is parsed as LearnIRCommandResponse, so the caller receives that object rather
        // than a plain status.
        sendCommand(NetworkCommands.LEARN_IR_COMMAND, command, handler, LearnIRCommandResponse.class);
    }

    public static void deleteIRCommand(DeleteIRCommandParams deleteIRCommandParams, CuResponseHandler handler) {
        Log.d(TAG, "deleteIRCommand");

        String command = Globals.gson.toJson(deleteIRCommandParams);

        sendCommand(NetworkCommands.DELETE_IR_COMMAND, command, handler);
    }

    /**
     * Add and edit serialise the same AddIRCommandParams type and differ only in the command
     * prefix. Both, like delete, move and cancel, use sendCommand's default status parsing.
     */
    public static void addNewIRCommand(AddIRCommandParams addIRCommandParams, CuResponseHandler handler) {
        Log.d(TAG, "addNewIRCommand");

        String command = Globals.gson.toJson(addIRCommandParams);

        sendCommand(NetworkCommands.NEW_IR_COMMAND, command, handler);
    }

    public static void editIRCommand(AddIRCommandParams addIRCommandParams, CuResponseHandler handler) {
        Log.d(TAG, "editIRCommand");

        String command = Globals.gson.toJson(addIRCommandParams);

        sendCommand(NetworkCommands.UPDATE_IR_COMMAND, command, handler);
    }

    public static void moveIRCommand(MoveIRCommandParams moveIRCommandParams, CuResponseHandler handler) {
        Log.d(TAG, "moveIRCommand");

        String command = Globals.gson.toJson(moveIRCommandParams);

        sendCommand(NetworkCommands.MOVE_IR_COMMAND, command, handler);
    }

    public static void cancelIRCommand(CuResponseHandler handler) {
        Log.d(TAG, "cancelIRCo");

        String command = "";

        sendCommand(NetworkCommands.CANCEL_IR_COMMAND, command, handler);
    }

    /**
     * Gson writes the Vector as a JSON array of its UnitItemBase entries, so an empty Vector sends
     * [].
     */
    public static void getListFullUnitItems(Vector<UnitItemBase> units, CuResponseHandler handler) {
        Log.d(TAG, "getListFullUnitItems");

        String command = Globals.gson.toJson(units);

        sendCommand(NetworkCommands.GET_FULL_UNITS_LIST, command, handler, GetListResponse.class);
    }

    public static void getSupportPhysicalIRItems(CuResponseHandler handler) {
        Log.d(TAG, "getSupportPhysicalIRItems");

        String command = "";

        sendCommand(NetworkCommands.GET_PHYSICAL_IR_ITEMS, command, handler, GetPhysicalIRListResponse.class);
    }

    /**
     * Uses the literal prefix "TERM " rather than a NetworkCommands value and appends commandArg
     * unchanged. Any reply not starting with "error:" is success with the raw text, and the
     * timeout flag is not checked.
     */
    public static void sendTerminalCommand(String commandArg, CuResponseHandler handler) {
        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {
                Log.d("Term", "response->" + result);
                if (result == null) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler,result, true);
                    return;
                } else {
                    CuInterface.applyHandler(handler, result, false);
                }
            }
        };

        Globals.connectionManager.Send("TERM " + commandArg, Globals.DEFAULT_COMMAND_TIMEOUT, asyncResponseHandler);
    }

    public static void moveZone(MoveObjectParams moveObjectParams, CuResponseHandler handler) {
        Log.d(TAG, "moveZone");

        // Serialises MoveObjectParams; the reply is judged by its status.
        String command = Globals.gson.toJson(moveObjectParams);

        sendCommand(NetworkCommands.MOVE_ZONE, command, handler);
    }

    public static void setHoliday(SetHolidayParams setHolidayParams, CuResponseHandler handler) {
        Log.d(TAG, "updateAlarmScenario");

        String command = Globals.gson.toJson(setHolidayParams);

        sendCommand(NetworkCommands.SET_HOLIDAY_STATE, command, handler);
    }

    /**
     * Differs from setHoliday only in the parameter type and the command prefix.
     */
    public static void setAutoHoliday(SetAutoHolidayParams setAutoHolidayParams, CuResponseHandler handler) {
        Log.d(TAG, "updateAlarmScenario");

        String command = Globals.gson.toJson(setAutoHolidayParams);

        sendCommand(NetworkCommands.SET_AUTO_HOLIDAY_STATE, command, handler);
    }

    public static void getAlarmSettings(CuResponseHandler handler) {
        Log.d(TAG, "getAlarmSettings");

        String command = "";

        // The reply is parsed as AlarmSettings, and the class check in sendCommand decides whether
        // a status field matters.
        sendCommand(NetworkCommands.GET_ALARM_SETTINGS, command, handler, AlarmSettings.class);
    }

    public static void updateAlarmSettings(AlarmSettings alarmSettings, CuResponseHandler handler) {

        Log.d(TAG, "updateAlarmSettings");

        // Sends the whole serialised AlarmSettings object, the same type that getAlarmSettings
        // returns.
        String command = Globals.gson.toJson(alarmSettings);

        sendCommand(NetworkCommands.UPDATE_ALARM_SETTINGS, command, handler);
    }

    public static void updateAlarmScenario(UpdateAlarmScenarioParams alarmScenarioObject, CuResponseHandler handler) {
        Log.d(TAG, "updateAlarmScenario");

        String command = Globals.gson.toJson(alarmScenarioObject);

        sendCommand(NetworkCommands.UPDATE_ALARM_SCENARIO, command, handler);
    }

    public static void setShowAlarmSystem(boolean showAlarmSystem, CuResponseHandler handler) {
        Log.d(TAG, "setShowAlarmSystem");

        // Gson turns the boolean into the bare text true or false, so the body is that word rather
        // than a JSON object.
        String command = Globals.gson.toJson(showAlarmSystem);

        sendCommand(NetworkCommands.SET_SHOW_ALARM, command, handler);
    }

    public static void registerNotificationToken(String notificationToken, CuResponseHandler handler) {
        Log.d(TAG, "registerNotificationToken");

        // The token is appended raw after the command prefix.
        sendCommand(NetworkCommands.REGISTER_NOTIFICATION_TOKEN, notificationToken, handler);
    }

    public static void setLocation(double latitude, double longitude, CuResponseHandler handler) {
        Log.d(TAG, "setLocation");

        // Wraps the coordinates in a CuLocation so Gson writes them as a JSON object.
        CuLocation location = new CuLocation(latitude, longitude);
        String command = Globals.gson.toJson(location);

        sendCommand(NetworkCommands.SET_LOCATION, command, handler);
    }

    public static void cameraDiscovery(CuResponseHandler handler) {

        Log.d("NorriZoApp", "comeraDiscovery");

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                // A null reply and a set timeout flag both fail with null output.
                if (result == null || timeout) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:")) {
                    CuInterface.applyHandler(handler, result, true);
                    return;
                }

                try {
                    DiscoveredCamera[] cameras = Globals.gson.fromJson(result, DiscoveredCamera[].class);

                    // Any non-null parsed array is success, including []. A null parse fails with
                    // null output rather than the raw text.
                    if (cameras != null) {
                        CuInterface.applyHandler(handler, cameras, false);
                    } else {
                        CuInterface.applyHandler(handler, null, true);
                    }

                    return;
                } catch (Exception e) {
                    OrLogger.exception(e);
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };

        Globals.connectionManager.Send(NetworkCommands.CAMERA_DISCOVERY.value, asyncResponseHandler);
    }

    /**
     * Default form, which parses the reply as CuStatusResponse and so judges it by its status.
     */
    private static void sendCommand(NetworkCommands networkCommand, String parameter, CuResponseHandler handler) {
        sendCommand(networkCommand, parameter, handler, CuStatusResponse.class);
    }

    /**
     * Shared reply handling for the shorter commands. Checking the timeout flag, the Forbidden
     * prefix and the parse result here keeps those methods to building a body and choosing a
     * response class. The response class decides both the output type and whether a status field
     * is consulted.
     */
    private static void sendCommand(NetworkCommands networkCommand, String command, CuResponseHandler handler, Class responseClass) {

        CuAsyncSend.ResponseHandler asyncResponseHandler = new CuAsyncSend.ResponseHandler() {
            @Override
            public void onReceive(String result, boolean timeout) {

                // A set timeout flag fails with null output, so any text delivered along with it
                // is dropped.
                if (result == null || timeout) {
                    CuInterface.applyHandler(handler, null, true);
                    return;
                }

                if (result.startsWith("error:") || result.startsWith("Error:Forbidden")) {
                    if (result.startsWith("Error:Forbidden")) {
                        handleForbiddenResponse();
                    }

                    CuInterface.applyHandler(handler, result, true);
                    return;
                } else {
                    try {
                        // The reply is first parsed as the requested class, and this object is
                        // what the handler receives in every branch below.
                        Object response = Globals.gson.fromJson(result, responseClass);
                       // For CuStatusResponse or any subclass, the text is parsed a second time as
                       // plain CuStatusResponse only to read status. OK gives success, while any
                       // other status or a null parse gives failure with the first parsed object.
                       // For any other class, status is ignored and every non-null object is
                       // success.
                       if (CuStatusResponse.class.isAssignableFrom(responseClass)) {
                            CuStatusResponse status = Globals.gson.fromJson(result, CuStatusResponse.class);
                            if (status != null && status.status == CuStatusResponse.OperationStatus.OK) {
                                CuInterface.applyHandler(handler, response, false);
                            } else {
                                CuInterface.applyHandler(handler, response, true);
                            }
                        } else {
                            if (response != null) {
                                CuInterface.applyHandler(handler, response, false);
                            } else {
                                // A null parse, such as an empty reply, fails with null output.
                                CuInterface.applyHandler(handler, response, true);
                            }
                        }

                        return;
                    } catch (Exception e) {
                        OrLogger.exception(e);
                    }
                }

                CuInterface.applyHandler(handler, null, true);
            }
        };


        // The command text is the prefix value followed directly by the parameter, with no
        // separator added here, so an empty parameter sends the bare prefix.
        Globals.connectionManager.Send(networkCommand.value + command, asyncResponseHandler);
    }

    /**
     * Every reply reaches the caller only through here. A null handler is skipped. Any exception
     * the handler throws is logged and not rethrown, so a faulty callback cannot break the caller
     * of onReceive. The error flag is true for every kind of failure: no reply,
     * an "error:" reply, a reply that fails to parse, or a non-OK status.
     */
    private static void applyHandler(CuResponseHandler handler, Object output, boolean error) {
        try {
            if (handler != null) {
                handler.onReceive(output, error);
            }
        } catch (Exception e) {
            OrLogger.exception(e);
        }
    }

    /**
     * Sets the current user's role to Role.User before broadcasting, so receivers already see the
     * lowered role. Expects Globals.currentUser to be non-null.
     */
    private static void handleForbiddenResponse() {
        Globals.currentUser.role = Role.User;

        // The intent goes through LocalBroadcastManager, so only receivers registered in this app
        // process for the action norrizo-local-broadcast-messages get it. The extras carry the
        // text Error:Forbidden, once as the source and once inside a BroadCastMessage.
        Intent localIntent =
                new Intent("norrizo-local-broadcast-messages")
                        // Puts the status into the Intent
                        .putExtra("sb-source", "Error:Forbidden")
                        .putExtra("sb-param", new BroadCastMessage("Error:Forbidden"));

        // Broadcasts the Intent
        LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(localIntent);
    }
}
