// Stand-in for the host platform's job progress form: the job runs to its end on this thread.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import standin.Jobs;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        Jobs.run(jobFormInfo, parentView);
    }
}
