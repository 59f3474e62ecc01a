/*
 * Runs a SafetyNet reCAPTCHA check when the app configuration enables it and reports the outcome
 * through a listener. start reads an enable flag and the site key from SSSetupDAO, then either
 * launches the check or calls notActive at once. A static running flag is shared by the result
 * callbacks and a seven-second timer. That timer hides the BaseActivity loader if no result has
 * arrived by then. The two short overloads forward to the full start with a null helper or a null
 * type.
 */
package com.ixdavan.common.recaptcha;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.safetynet.SafetyNet;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;

public class SSRecaptchaHelper {

    /**
     * Interface pour écouter les évènements de cet objet
     */
    public interface OnRecaptchaHelperListener {
        void notActive();
        void success(String recaptchaResponse);
        void failure();
    }

    public enum RECAPTCHA_TYPE {
        LOGIN,
        FACEBOOK,
        GOOGLE
    }

    /**
     * Static, so every start call shares it; each callback clears it, which makes a pending timer
     * do nothing once a result has come back.
     */
    private static boolean reCaptchaRunning = false;

    /**
     * A non-empty helper names the configuration key of the enable flag directly. Otherwise the
     * sign-in key is used, replaced by the social key for FACEBOOK or GOOGLE; a null type keeps
     * the sign-in key. The check runs only if that flag equals "1" and the site key is not empty,
     * and a null listener makes every outcome silent.
     */
    public static void start(Context context, String helper, RECAPTCHA_TYPE reCaptchaType, OnRecaptchaHelperListener receptacleListener ) {
        String recaptcha;
        if (helper != null && !helper.isEmpty()) {
            recaptcha = SSSetupDAO.configuration(context, helper);
        } else {
            recaptcha = SSSetupDAO.configuration(context, "_RECAPTCHA_ANDROID_SIGNIN_");
            if (reCaptchaType == RECAPTCHA_TYPE.FACEBOOK || reCaptchaType == RECAPTCHA_TYPE.GOOGLE) {
                recaptcha = SSSetupDAO.configuration(context, "_RECAPTCHA_ANDROID_SOCIAL_CONNECT_");
            }
        }
        String keyValue = SSSetupDAO.configuration(context, "_RECAPTCHA_ANDROID_SITE_KEY_");
        if (recaptcha.contentEquals("1") && !keyValue.isEmpty()) {
            reCaptchaRunning = true;
            // Si le captcha n'a pas répondu après 7 secondes, masquer le loader
            new Handler().postDelayed(() -> {
                if (reCaptchaRunning) {
                    reCaptchaRunning = false;
                    if (context instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) context;
                        baseActivity.showLoader(false);
                    }
                }
            }, 7000);

            SSTracking.trackEvent(context, "compte", "connexion", "Captcha", "connexion/identification");

            SafetyNet.getClient(context).verifyWithRecaptcha(keyValue).addOnSuccessListener(response -> {
                reCaptchaRunning = false;
                // Succès seulement si un jeton a été renvoyé
                if (receptacleListener != null) {
                    String userResponseToken = response.getTokenResult();
                    if (userResponseToken != null && !userResponseToken.isEmpty()) {
                        receptacleListener.success(userResponseToken);
                    } else {
                        receptacleListener.failure();
                    }
                }
            }).addOnFailureListener(e -> {
                reCaptchaRunning = false;

                // Une erreur est survenue : considérer comme un échec
                if (receptacleListener != null) {
                    receptacleListener.failure();
                }
            });
        } else {
            // Captcha désactivé dans la configuration ou clé absente
            if (receptacleListener != null) {
                receptacleListener.notActive();
            }
        }
    }


    public static void start(Context context, RECAPTCHA_TYPE reCaptchaType, OnRecaptchaHelperListener receptacleListener) {
        start(context, null, reCaptchaType, receptacleListener);
    }

    public static void start(Context context, String helper, OnRecaptchaHelperListener receptacleListener) {
        start(context, helper, null, receptacleListener);
    }
}
