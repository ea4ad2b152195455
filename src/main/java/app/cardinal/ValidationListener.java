/*
 * Callbacks handed to ChallengeSession.startChallenge, one each for init, a validated response,
 * setup completion, a failure carrying a ValidationError, and reset.
 */
package app.cardinal;

import validation.ValidatedResponse;
import validation.SetupCompleteResponse;
import validation.ValidationError;

public interface ValidationListener {

    void onInit();

    void onValidated(ValidatedResponse response);

    void onSetupComplete(SetupCompleteResponse response);

    void onFailure(ValidationError error);

    void onReset();
}
