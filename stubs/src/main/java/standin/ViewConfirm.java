// Stand-in host: one confirm a view has shown, kept for a caller to read and answer.
package standin;

import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;

public class ViewConfirm {
    private final String message;
    private final String detail;
    private final MessageBoxOptions options;
    private final ConfirmTypes type;
    private final ConfirmCallBackListener listener;
    private final Map<Integer, String> buttons;
    private boolean answered;

    public ViewConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        this.message = message;
        this.detail = detail;
        this.options = options;
        this.type = type;
        this.listener = listener;
        this.buttons = buttons;
    }

    public String getMessage() { return message; }
    public ConfirmCallBackListener getListener() { return listener; }
    public String getCallBackId() { return listener == null ? null : listener.getCallBackId(); }
    public boolean isAnswered() { return answered; }
    void setAnswered(boolean answered) { this.answered = answered; }

    @Override
    public String toString() { return getCallBackId() + ": " + message; }
}
