package com.bradevel.p11;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

/**
 * One attribute of a template; value is a Boolean, Long, byte[] or char[], or null to read one.
 */
class CKA extends CK_ATTRIBUTE {

    CKA(long type, Object value) {
        this.type = type;
        pValue = value;
    }
}
