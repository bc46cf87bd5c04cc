/*
 * Attribute template entry built in one step from its type code and value.
 */
package com.bradevel.p11;

import iaik.pkcs.pkcs11.wrapper.*;

class CKA extends CK_ATTRIBUTE {

    CKA(long type, Object value) {
        this.type = type;
        pValue = value;
    }
}
