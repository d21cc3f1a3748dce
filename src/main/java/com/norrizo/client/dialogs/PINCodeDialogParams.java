package com.norrizo.client.dialogs;

/**
 * Texts and result callback of a PINCodeDialog opened in COSTUME_USE mode.
 */
public class PINCodeDialogParams {

    /**
     * Told whether the entered code matched the PIN.
     */
    public interface PINCodeResults {
        void codeValid(boolean isValid);
    }

    public String dialogHeader;
    public String dialogSubHeader;
    public PINCodeResults pinCodeResults;

    public PINCodeDialogParams(String dialogHeader, String dialogSubHeader, PINCodeResults pinCodeResults) {
        this.dialogHeader = dialogHeader;
        this.dialogSubHeader = dialogSubHeader;
        this.pinCodeResults = pinCodeResults;
    }
}
