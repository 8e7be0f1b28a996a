// Stand-in host: the controller service of a view (posted client data is ignored; listeners are registered on the view).
package standin;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.IFormController;

public class ViewController implements IFormController {
    private final View view;

    public ViewController(View view) {
        this.view = view;
    }

    @Override
    public void postData(List<Map<String, Object>> postData) {
    }

    @Override
    public void registerListener() {
        view.registerListeners();
    }
}
