/*
 * Singleton wrapper around the Android TextToSpeech engine that reports completion and errors to
 * one TtsListener. checkTtsData either starts the platform's data-check activity or goes straight
 * to initEngine, which builds the engine asynchronously. Until onInit runs, speak only buffers
 * text in pending; onInit then replays that text in order and queues an end marker whose
 * completion triggers onSpeechDone. The engineReady and dataVerified flags are static, so they are
 * shared across instances. setListener should be called first, because errors raised before that
 * are dropped.
 */
package app.speech;

import app.util.Logger;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.collect.SortableList;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ConfirmDialog;

import app.resources.TextResources;

public class TtsController extends UtteranceProgressListener implements TextToSpeech.OnInitListener
{
    private TextToSpeech engine;
    private static boolean engineReady;
    public static boolean dataVerified;
    private TtsListener listener;
    private static TtsController instance;
    private SortableList<String> pending = new SortableList<String>();

    public interface TtsListener
    {
        public void onSpeechDone();

        public void onSpeechError(String msg);
    }

    public static TtsController getInstance()
    {
        if (instance == null)
        {
            instance = new TtsController();
        }
        return instance;
    }

    /**
     * When data has not been verified, the check runs as an activity and initEngine is not called
     * here; a failure to start that activity is reported to the listener.
     */
    public void checkTtsData()
    {
        if (!dataVerified)
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                NativeActivity.instance.startActivityForResult(intent, 104);
            }
            catch (Exception e)
            {
                if (listener != null)
                {
                    listener.onSpeechError(TextResources.getInstance().getText("messages.text.to.speech.error"));
                }
            }
        }
        else
        {
            initEngine();
        }
    }

    /**
     * Engine creation is asynchronous, so engineReady stays false and speak keeps buffering until
     * onInit fires. An existing engine is not rebuilt; instead, speaking an empty string with
     * QUEUE_FLUSH drops anything still queued in it.
     */
    public void initEngine()
    {
        if (engine == null)
        {
            engineReady = false;
            pending.clear();

            engine = new TextToSpeech(NativeActivity.instance, this);
        }
        else
        {
            engine.speak("", TextToSpeech.QUEUE_FLUSH, null, "com.brasatix.device.tts.AndroidTTSController.initTTSEngine");
        }
    }

    public void speak(String text)
    {
        // Before onInit succeeds, text is kept in pending, which onInit replays in the same order.
        if (!engineReady)
        {
            pending.add(text);
        }
        else
        {
            engine.speak(text, TextToSpeech.QUEUE_ADD, null, "com.brasatix.device.tts.AndroidTTSController.queueSpeechData");
        }
    }

    /**
     * Stopping before shutdown cuts off any utterance in progress. Nulling the engine lets the
     * next initEngine build a fresh one.
     */
    public void shutdown()
    {
        engineReady = false;
        pending.clear();

        if (engine != null)
        {
            engine.stop();
            engine.shutdown();
            engine = null;
        }
    }

    public void setListener(TtsListener listener)
    {
        this.listener = listener;
    }

    /**
     * The marker is queued with QUEUE_ADD, so it plays after everything already queued. onDone
     * recognises it by the fourth speak argument and then signals onSpeechDone.
     */
    public void speakEndMarker()
    {
        if (engine != null && engineReady)
        {
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "endMessageID");

            engine.speak("", TextToSpeech.QUEUE_ADD, bundle, "com.brasatix.device.tts.AndroidTTSController.endMessageID");
        }
    }

    /**
     * Nothing is shown when no listener is set. Yes opens the platform's data-install activity and
     * no only dismisses the dialog.
     */
    public void showInstallDataDialog()
    {
        if (listener != null)
        {
            // dialog listeners
            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent ttsIntent = new Intent();
                    ttsIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    NativeActivity.instance.startActivity(ttsIntent);
                }
            };

            DialogInterface.OnClickListener no = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            };

            ConfirmDialog confirmDialog = new ConfirmDialog("error.title", TextResources.getInstance().getText("tts.data.error"), "confirm.yes", "confirm.no", yes, no);
            confirmDialog.setErrorIcon();

            PageNavigator.getInstance().showDialog(confirmDialog);
        }
    }

    @Override
    public void onStart(String utteranceId)
    {
    }

    @Override
    public void onDone(String utteranceId)
    {
        // Only the end-marker utterance counts as finished, so ordinary utterances completing do
        // not signal done.
        if (listener != null && utteranceId.equals("com.brasatix.device.tts.AndroidTTSController.endMessageID"))
        {
            listener.onSpeechDone();
        }
    }

    @Override
    public void onError(String utteranceId)
    {
        if (listener != null)
        {
            listener.onSpeechError(utteranceId);
        }
    }

    @Override
    public void onError(String s, int i)
    {
        // The utterance id and error code are joined with a space, so id "abc" and code 5 become
        // "abc 5".
        if (listener != null)
        {
            listener.onSpeechError(s + " " + String.valueOf(i));
        }
    }

    // TextToSpeech.OnInitListener interface Implementation
    @Override
    public void onInit(int status)
    {
        try
        {
            // Resetting dataVerified makes the next checkTtsData run the data check again rather
            // than reusing the failed engine.
            if (status == TextToSpeech.ERROR)
            {
                if (listener != null)
                {
                    listener.onSpeechError(TextResources.getInstance().getText("messages.text.to.speech.error"));
                }
                dataVerified = false;
                shutdown();
            }
            else
            {
                // The progress listener is registered before anything is spoken, so onDone and
                // onError fire for the replayed text and the marker.
                engine.setOnUtteranceProgressListener(this);

                engineReady = true;

                for (String msg : pending)
                {
                    engine.speak(msg, TextToSpeech.QUEUE_ADD, null, "com.brasatix.device.tts.AndroidTTSController.onInit");
                }

                speakEndMarker();
            }
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown, so callers never learn that initialisation
            // broke.
            Logger.getLogger("UIInfo").errorWithThrowable("AndroidTTSController", "Error while init", e);
        }
    }
}
