package com.bradevel.p11;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;

/**
 * A mechanism and its parameter, e.g. the IV as byte[], or null.
 */
class Mechanism extends CK_MECHANISM {

    Mechanism(long mechanism, Object parameter) {
        this.mechanism = mechanism;
        pParameter = parameter;
    }
}
