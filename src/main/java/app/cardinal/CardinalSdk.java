/*
 * Declares the entry points of a card-challenge SDK. Either initialize or initializeWithUi has to
 * run first: createTransaction, getTransaction, getVersion and prepare all declare
 * SDKNotInitializedException, and a repeated initialize can raise SDKAlreadyInitializedException.
 */
package app.cardinal;

import android.content.Context;

import com.cardinalcommerce.shared.models.exceptions.InvalidInputException;
import com.cardinalcommerce.shared.models.exceptions.SDKAlreadyInitializedException;
import com.cardinalcommerce.shared.models.exceptions.SDKNotInitializedException;
import com.cardinalcommerce.shared.models.exceptions.SDKRuntimeException;
import com.cardinalcommerce.shared.userinterfaces.UiCustomization;

import java.util.List;

import challenge.CardinalConfig;
import transaction.Transaction;

public interface CardinalSdk {

    /**
     * Returns a ChallengeSession for the given account number and currency. getTransactions
     * instead lists Transaction objects and declares no exceptions.
     */
    ChallengeSession createTransaction(String accountNumber, String currency) throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException;
    void initialize(Context context, CardinalConfig cardinalConfig) throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException;
    /**
     * Same as initialize, but also takes an extra string value and a UiCustomization.
     */
    void initializeWithUi(Context context, CardinalConfig cardinalConfig, String value, UiCustomization uiCustomization) throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException;
    List<Transaction> getTransactions();

    String getVersion() throws SDKNotInitializedException, SDKRuntimeException;
    ChallengeSession getTransaction(String id) throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException;
    void prepare(Context context) throws SDKNotInitializedException;


}
