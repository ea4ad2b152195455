/*
 * Declares a single challenge session. startChallenge runs on an Activity with a
 * ValidationListener and a timeout, getTransactionResult reads the outcome and close ends the
 * session.
 */
package app.cardinal;

import android.app.Activity;

import com.cardinalcommerce.shared.models.exceptions.InvalidInputException;

import app.progress.ProgressDialogHelper;
import challenge.ChallengeParameters;
import challenge.TransactionResult;

public interface ChallengeSession {

    void startChallenge(Activity activity, ChallengeParameters challengeParameters,ValidationListener validationListener, int timeout) throws InvalidInputException;
    TransactionResult getTransactionResult();
    ProgressDialogHelper getProgressView(Activity activity) throws InvalidInputException;
    void close();

}
