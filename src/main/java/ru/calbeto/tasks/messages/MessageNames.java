/*
 * Turns a message code into a fixed name with one switch. Named codes are -1 through 41 except 10,
 * the block 60 to 63, and 130, 160, 800 and 8000; any other code comes back as its decimal digits.
 */
package ru.calbeto.tasks.messages;

public class MessageNames {

    public static String nameOf(int code) {
        // Every branch assigns a value, so this empty start value is never returned.
        String status = "";
        switch (code) {
            case -1:
                status = "ShowInitialWindow";
                break;
            // 0 has its own name, so it stays distinct from unlisted codes, which return digits.
            case 0:
                status = "Unknown";
                break;
            case 1:
                status = "ShowWarning";
                break;
            case 2:
                status = "ShowError";
                break;
            case 3:
                status = "ConnectedToServer";
                break;
            case 4:
                status = "ConnectedToServerDenied";
                break;
            case 5:
                status = "ConnectingToServerCanceled";
                break;
            case 6:
                status = "SetTheme_Day";
                break;
            case 7:
                status = "SetTheme_Night";
                break;
            case 8:
                status = "ShowMessage";
                break;
            case 9:
                status = "ShowAlert";
                break;
            // There is no case for 10, so it falls to default and returns 10 as text.
            case 11:
                status = "NeedEnableLocation";
                break;
            case 12:
                status = "StateChanged";
                break;
            case 13:
                status = "State_ViewAppend";
                break;
            case 14:
                status = "State_MainViewChanged";
                break;
            case 15:
                status = "State_GlobalViewRemoved";
                break;
            case 16:
                status = "State_ViewRemoved";
                break;
            case 17:
                status = "View_ContentChanged";
                break;
            case 18:
                status = "View_UnknownContentChanged";
                break;
            case 19:
                status = "TableData";
                break;
            case 20:
                status = "TableRowData";
                break;
            case 21:
                status = "TableRow";
                break;
            case 22:
                status = "OptionsChanged";
                break;
            case 23:
                status = "ConnectionEvent_BegingConnecting";
                break;
            case 24:
                status = "ConnectionEvent_ConnectToNextAddress";
                break;
            case 25:
                status = "ConnectionEvent_RecivedPrompt";
                break;
            case 26:
                status = "ConnectionEvent_ConnectSuccess";
                break;
            case 27:
                status = "ConnectionEvent_Disconnected";
                break;
            case 28:
                status = "NotifyAdapter_DataSetChanged";
                break;
            case 29:
                status = "MakeCall";
                break;
            case 30:
                status = "View_AddContentMesage";
                break;
            case 31:
                status = "Taxometer_PriceChanged";
                break;
            case 32:
                status = "Taxometer_IntervalTypeChanged";
                break;
            case 33:
                status = "Taxometer_DistanceChanged";
                break;
            case 34:
                status = "Taxometer_TimeChanged";
                break;
            case 35:
                status = "Taxometer_Changed";
                break;
            case 36:
                status = "AlertingChanged";
                break;
            case 37:
                status = "State_StateViewAppend";
                break;
            case 38:
                status = "MainViewReconnecting";
                break;
            case 39:
                status = "AppExit";
                break;
            case 40:
                status = "AreasUpdateInfo";
                break;
            case 41:
                status = "CurrentAreaIdFromServer";
                break;
            // After 41 the codes jump to 60, so 42 to 59 return their digits; for example, 50
            // gives 50.
            case 60:
                status = "SetTheme";
                break;
            case 61:
                status = "Blinking_Prepare";
                break;
            case 62:
                status = "Blinking_Blink";
                break;
            case 63:
                status = "Blinking_Complite";
                break;
            case 130:
                status = "State_SetInitialState";
                break;
            case 160:
                status = "State_ChangeMainViewCaption";
                break;
            // 800 and 8000 are separate codes with separate names; values such as 80 or 80000 fall
            // to default.
            case 800:
                status = "ShowMessageWithAutoCloseInterval";
                break;
            case 8000:
                status = "ShowMainMessageWithAutoCloseInterval";
                break;
            // String concatenation turns any unmatched int into text; for example, -2 gives -2 and
            // 8001 gives 8001.
            default:
                status = "" + code;
        }

        return status;
    }
}
