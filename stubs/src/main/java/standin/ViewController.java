// Stand-in host: the controller service of a view (client method calls replayed on the view).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.IFormController;

public class ViewController implements IFormController {
    private final View view;
    private final List<Map<String, Object>> posted = new ArrayList<>();

    public ViewController(View view) {
        this.view = view;
    }

    @Override
    public void postData(List<Map<String, Object>> postData) {
        if (postData != null) {
            for (Object o : postData) {
                if (o instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) o;
                    posted.add(m);
                }
            }
        }
    }

    @Override
    public void registerListener() {
        view.registerListeners();
    }
}
