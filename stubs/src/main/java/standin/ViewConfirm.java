// Stand-in host: one confirm a view has shown, kept for a caller to read and answer.
package standin;

import kd.bos.form.ConfirmCallBackListener;

public class ViewConfirm {
    private final String message;
    private final ConfirmCallBackListener listener;
    private boolean answered;

    public ViewConfirm(String message, ConfirmCallBackListener listener) {
        this.message = message;
        this.listener = listener;
    }

    public String getMessage() { return message; }
    public ConfirmCallBackListener getListener() { return listener; }
    public String getCallBackId() { return listener == null ? null : listener.getCallBackId(); }
    public boolean isAnswered() { return answered; }
    void setAnswered(boolean answered) { this.answered = answered; }

    @Override
    public String toString() { return getCallBackId() + ": " + message; }
}
