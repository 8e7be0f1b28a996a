// Stand-in for the host platform's form controller.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

public interface IFormController {
    void postData(List<Map<String, Object>> postData);

    void registerListener();
}
