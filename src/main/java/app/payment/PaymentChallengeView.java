/*
 * Puts BasePaymentView's challenge screen in the app's payment package, passing the activity and
 * challenge parameters straight to the superclass, which may throw InvalidInputException.
 */
package app.payment;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.cardinalcommerce.shared.models.exceptions.InvalidInputException;

import checkout.BasePaymentView;
import challenge.ChallengeParams;

public class PaymentChallengeView extends BasePaymentView {

    public PaymentChallengeView(@NonNull FragmentActivity activity, @NonNull ChallengeParams cChallengeParams) throws InvalidInputException {
        super(activity, cChallengeParams);
    }

}
