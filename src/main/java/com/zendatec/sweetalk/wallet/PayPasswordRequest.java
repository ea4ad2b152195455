package com.zendatec.sweetalk.wallet;

import com.zendatec.sweetalk.entities.BindResult;

import payment.SetPayPasswordRequest;

/** Sets the six-digit pay password (pay.setPayPassword); the outcome as a BindResult. */
public class PayPasswordRequest extends SetPayPasswordRequest {

    public PayPasswordRequest(String password) {
        super(password);
    }

    public BindResult getResult() {
        return BindResult.of(this);
    }
}
