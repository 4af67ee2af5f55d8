/*
 * Stamps the form with the submission time and hands it to a SubmitEventTask, either through the
 * UI provider for synchronous forms or onto the GPS service's task queue otherwise. The listener
 * hears of success or failure only for synchronous forms; for queued forms it only gets
 * onSubmitStarted, right after queuing.
 */
package app.forms;

import app.sync.SubmitEventTask;
import app.di.ServiceManager;
import java.util.Date;

public class SubmitFormTask extends AbstractFormComponent {

    SubmitFormListener listener;
    Date submittedAt;

    public interface SubmitFormListener extends SubmitEventTask.StatusListener {

        public abstract void onSubmitFailed();

        public abstract void onSubmitStarted();

        public abstract void onSubmitSucceeded();
    }    

    public SubmitFormTask(Form form, SubmitFormListener listener) {

        super("Submitting Form");
        this.listener = listener;
        this.form = form;
    }

    @Override
    public void execute() {

        // The same time is applied to the form and passed to the event task, so both carry one
        // timestamp.
        this.applyDate((this.submittedAt = new Date()));

        SubmitEventTask task = new SubmitEventTask(this.form, this.submittedAt, this.listener) {

            @Override
            protected void onException(Exception e) throws Exception {

                if ((SubmitFormTask.this.form.isSynchronousSubmit()) && (SubmitFormTask.this.listener != null)) {

                    SubmitFormTask.this.listener.onSubmitFailed();
                }

                // The base handling still runs after the listener has been told.
                super.onException(e);
            }

            @Override
            protected void onSuccess() {

                if ((SubmitFormTask.this.form != null) && (SubmitFormTask.this.form.isSynchronousSubmit()) && (SubmitFormTask.this.listener != null)) {

                    SubmitFormTask.this.listener.onSubmitSucceeded();
                }

                super.onSuccess();
            }
        };

        // A null form takes the queued path.
        if ((this.form != null) && (this.form.isSynchronousSubmit())) {

            ServiceManager.getInstance().getUiProvider().submit(task);
        }
        else {

            ServiceManager.getInstance().getGpsService().queueTask(task);

            if (this.listener != null) {

                this.listener.onSubmitStarted();
            }
        }
    }
}
