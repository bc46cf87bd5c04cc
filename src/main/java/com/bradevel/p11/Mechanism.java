/*
 * Mechanism descriptor built in one step from a mechanism code and its parameter.
 */
package com.bradevel.p11;

import iaik.pkcs.pkcs11.wrapper.*;

class Mechanism extends CK_MECHANISM {

    Mechanism(long mechanism, Object parameter) {
        this.mechanism = mechanism;
        pParameter = parameter;
    }
}
