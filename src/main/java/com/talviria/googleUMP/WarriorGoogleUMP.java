/*
 * Runs the Google User Messaging Platform consent flow for an Activity and then reports the
 * outcome to Adjust. requestConsent stores the Activity and listener, builds request parameters,
 * and asks UMP to refresh consent information. On success it either finishes or loads a form, and
 * loadForm keeps showing the form until the status is no longer REQUIRED. Both finishing paths
 * call the listener and then shareData2Adjust, while the two failure paths call only the listener.
 * isPrivacySettingsButtonEnabled and showPrivacyOption read fields set by requestConsent, so
 * requestConsent must be called first.
 */
package com.talviria.googleUMP;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class WarriorGoogleUMP
{
    private static final String TAG = "WarriorGoogleUMP";

    public interface RequestConsentListener
    {
        void onResult();
    }

    private static WarriorGoogleUMP	m_Inst;
    /**
     * Creates the instance lazily on the first call and returns the same object afterwards, so
     * every caller shares one set of consent fields.
     */
    public static WarriorGoogleUMP getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorGoogleUMP();
        }

        return m_Inst;
    }

    private boolean                             m_IsInited              = false;	// 是否已经初始化
    private RequestConsentListener              m_Listener;

    private ConsentForm                         m_ConsentForm;
    private ConsentRequestParameters            m_ConsentParam;
    private ConsentInformation                  m_ConsentInformation;
    /**
     * Activity from the latest requestConsent call; UMP calls and the SharedPreferences read in
     * shareData2Adjust all use it.
     */
    private Activity                            m_BindAct;

    /**
     * Each call replaces the stored Activity, listener and parameters, so callbacks still pending
     * from an earlier call use the newer values.
     */
    public void requestConsent(Activity act, String deviceID, RequestConsentListener listener)
    {
        m_BindAct       = act;
        m_Listener      = listener;

        // A non-empty deviceID switches to debug mode: the geography is forced to EEA and the
        // device is registered as a test device, so the consent form can appear outside the EEA.
        if (deviceID != null && !deviceID.equals(""))
        {
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(m_BindAct)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(deviceID)
                    .build();
            m_ConsentParam = new ConsentRequestParameters.Builder()
                    .setConsentDebugSettings(debugSettings)
                    .build();
        }
        else
        {
            // Without a debug device, production parameters are used and the user is flagged as
            // not under the age of consent.
            m_ConsentParam = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }

        m_ConsentInformation = UserMessagingPlatform.getConsentInformation(m_BindAct);

        requestConsentInfoUpdate();
    }

    public boolean isPrivacySettingsButtonEnabled()
    {
        // REQUIRED means the user must be offered a way to reopen privacy options. This throws if
        // requestConsent has not yet set m_ConsentInformation.
        return m_ConsentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOption()
    {
        // The dismissal result is ignored, and nothing is sent to Adjust after the user changes
        // choices here.
        UserMessagingPlatform.showPrivacyOptionsForm(
                m_BindAct,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {

                    }
                }
        );
    }

    private void requestConsentInfoUpdate()
    {
        m_ConsentInformation.requestConsentInfoUpdate(
                m_BindAct,
                m_ConsentParam,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess()
                    {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (m_ConsentInformation.isConsentFormAvailable())
                        {
                            loadForm();
                        }
                        else
                        {
                            m_Listener.onResult();
                            // The listener runs before the consent state is shared with Adjust.
                            shareData2Adjust();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Log the error and go on without consent.
                        Log.e(TAG, "onConsentInfoUpdateFailure : " + formError.getMessage());
                        Log.e(TAG, "onConsentInfoUpdateFailure Code : " + formError.getErrorCode());

                        // An immediate retry would fail again while offline, so the listener is
                        // called and the game goes on.
                        m_Listener.onResult();
                    }
                });
    }

    private void loadForm()
    {
        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(
                m_BindAct,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    public void onConsentFormLoadSuccess(ConsentForm consentForm)
                    {
                        m_ConsentForm = consentForm;
                        // Each dismissal calls loadForm again, which checks the status again. The
                        // form keeps reappearing until the status leaves REQUIRED, and the
                        // listener fires only then.
                        if(m_ConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
                        {
                            consentForm.show(
                                    m_BindAct,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError)
                                        {
                                            // Handle dismissal by reloading form.
                                            loadForm();
                                        }
                                    }
                            );
                        }
                        else
                        {
                            // The consent status is not REQUIRED here, for example already
                            // obtained or not needed, so the flow finishes and Adjust receives the
                            // stored choices.
                            m_Listener.onResult();
                            shareData2Adjust();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Log the error and go on without the form.
                        Log.e(TAG, "onConsentFormLoadFailure : " + formError.getErrorCode());

                        // An immediate reload would fail again while offline, so the listener is
                        // called and the flow ends.
                        m_Listener.onResult();
                    }
                }
        );
    }

    private void shareData2Adjust()
    {
        // 读取同意状态
        String            purposeConsents       = PreferenceManager.getDefaultSharedPreferences(m_BindAct).getString("IABTCF_PurposeConsents", "");

        // The defaults "0" mean not in the EEA and not granted. They are kept when no signal below
        // says otherwise.
        String            isEaa                 = "0";
        String            status                = "0";

        // The EEA flag is inferred from whether privacy options are required, not from a stored
        // region value.
        if (isPrivacySettingsButtonEnabled())
            isEaa                               = "1";

        // Under the IAB TCF layout, the first character of the purpose-consents string is purpose
        // 1 (storage and access). For example, "1101" gives status "1", while "0111" or an empty
        // string leaves "0".
        if (!purposeConsents.isEmpty() && String.valueOf(purposeConsents.charAt(0)).equals("1"))
        {
            status                              = "1";
        }

        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        // The same purpose 1 status feeds both ad_personalization and ad_user_data below, so they
        // are always equal.
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", isEaa);
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", status);
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", status);
        Adjust.trackThirdPartySharing(adjustThirdPartySharing);

        Log.e(TAG, "isEaa : " + isEaa + ", status : " + status);
    }
}
