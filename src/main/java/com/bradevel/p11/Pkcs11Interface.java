/*
 * Declares the PKCS#11 (Cryptoki) calls that a concrete subclass must supply, using the IAIK
 * wrapper's CK_*_INFO structures for informational results. Most calls come in two shapes: one
 * returns an int status code and fills a structure or array the caller passes in, and the other
 * returns the info object, handle, array or bytes directly. The session calls take no session
 * handle, so the open session, its slot and its login state are kept by the implementing object.
 * Callers follow the standard's order: Initialize, then OpenSession and a login, then
 * Init/Update/Final operation sequences, then Logout, CloseSession and Finalize.
 */
package com.bradevel.p11;

import iaik.pkcs.pkcs11.wrapper.*;

abstract class Pkcs11Interface {

    //returned errorcode
    public int rv = 0;

    //If true, throw the runtime error
    public boolean throwError;

    /**
     * Public and false by default, like the other flags here; the shown code does not read it, so
     * its effect depends on the implementing class.
     */
    public boolean onetimeThrow = false;

    public boolean throwCkrLine = false;

    abstract boolean isSessionOpen();

    abstract boolean isBooleanCkaType(int type);

    abstract boolean isIntegerCkaType(int type);

    abstract boolean isSupportSm1();

    abstract boolean isSupportSm1(long libId);

    abstract boolean isSupportSm2();

    abstract boolean isSupportSm2(long libId);

    abstract boolean isLoggedIn();

    abstract int lastCkrLine();

    abstract void throwCkr(int rv, String message);

    abstract int Initialize(long libId);

    abstract int Finalize();

    abstract int InitToken(long slotID, byte[] soPin, long soPinLen, byte[] label);

    abstract int InitPIN(byte[] userPin, long userPinLen);

    abstract int SetPIN(byte[] oldPin, long oldPinLen, byte[] newPin, long newPinLen);

    /**
     * Takes no slot argument, so the slot that gets used is decided by the implementation and is
     * reported afterwards by getOpenSlotId.
     */
    abstract int OpenSession(int flag);

    abstract int CloseSession();

    abstract int CloseAllSessions(long slotId);

    abstract int GetSessionInfo(CK_SESSION_INFO pInfo);

    abstract CK_SESSION_INFO GetSessionInfo();

    abstract byte[] GetOperationState();

    /**
     * In PKCS#11, the two key handles name the keys that the saved state needs restored, and a
     * handle of 0 means no key is needed.
     */
    abstract int SetOperationState(byte[] operationState, long operationStateLen, long encryptionKey, long authenticationKey);

    abstract int Login(long userType, byte[] pin);

    abstract int LoginUser(byte[] pin);

    abstract int LoginUser(String pin);

    abstract int LoginUserOnce(String pin);

    abstract int LoginSo(byte[] pin);

    abstract int LoginSo(String pin);

    abstract int LoginSoOnce(String pin);

    abstract int Logout();

    abstract int getOpenSlotId();

    // Informational Functions
    abstract int GetInfo(CK_INFO pInfo);

    abstract CK_INFO GetInfo();

    abstract long[] GetSlotList(boolean tokenPresent);

    abstract int GetSlotInfo(long lSlotID, CK_SLOT_INFO pInfo);

    abstract CK_SLOT_INFO GetSlotInfo(long lSlotID);

    abstract int GetTokenInfo(long lSlotID, CK_TOKEN_INFO pInfo);

    abstract CK_TOKEN_INFO GetTokenInfo(long lSlotID);

    abstract long[] GetMechanismList(long lSlotID);

    abstract int GetMechanismInfo(long lSlotID, int type, CK_MECHANISM_INFO pInfo);

    abstract CK_MECHANISM_INFO GetMechanismInfo(long lSlotID, int type);

    /**
     * Returns the new object's handle rather than a status code, so a failure has to be reported
     * some other way than through this return value.
     */
    abstract long CreateObject(CKA... pTemplate);

    abstract long CopyObject(long lObject, CKA... pTemplate);

    abstract int DestroyObject(long lObject);

    abstract Object GetAttributeValue(long lObject, int type);

    abstract int GetAttributeValue(long lObject, CKA... pTemplate);

    abstract int SetAttributeValue(long lObject, CKA... pTemplate);

    /**
     * PKCS#11 allows one search per session: call this once, call FindObjects repeatedly until it
     * yields no handles, then call FindObjectsFinal before starting another search.
     */
    abstract int FindObjectsInit(CKA... pTemplate);

    abstract long[] FindObjects();

    abstract int FindObjectsFinal();

    /* Encryption Functions */
    abstract int EncryptInit(Mechanism pMechanism, long lKey);

    abstract byte[] Encrypt(byte[] pData);

    /**
     * Takes the mechanism and key itself, so the caller makes no separate EncryptInit call for a
     * single-part encryption.
     */
    abstract byte[] Encrypt(Mechanism pMechanism, long lKey, byte[] pData);

    abstract byte[] EncryptUpdate(byte[] pPart);

    abstract byte[] EncryptFinal();

    /* Decryption Functions */
    abstract int DecryptInit(Mechanism pMechanism, long lKey);

    abstract byte[] Decrypt(byte[] pEncryptedData);

    abstract byte[] Decrypt(Mechanism pMechanism, long lKey, byte[] pEncryptedData);

    abstract byte[] DecryptUpdate(byte[] pEncryptedPart);

    abstract byte[] DecryptFinal();

    /* Message Digesting Functions */
    abstract int DigestInit(Mechanism pMechanism);

    abstract byte[] Digest(byte[] pData);

    abstract byte[] Digest(Mechanism pMechanism, byte[] pData);

    abstract int DigestUpdate(byte[] pPart, long ulPartLen);

    abstract int DigestUpdate(byte[] pPart);

    abstract int DigestKey(long lKey);

    abstract byte[] DigestFinal();

    /* Signing and MACing Functions */
    abstract int SignInit(Mechanism pMechanism, long lKey);

    abstract byte[] Sign(byte[] pData);

    abstract byte[] Sign(Mechanism pMechanism, long lKey, byte[] pData);

    abstract int SignUpdate(byte[] pPart, long ulPartLen);

    abstract int SignUpdate(byte[] pPart);

    abstract byte[] SignFinal();

    abstract int SignRecoverInit(Mechanism pMechanism, long lKey);

    abstract byte[] SignRecover(byte[] pData);

    /* Verifying signatures and MACs */
    abstract int VerifyInit(Mechanism pMechanism, long lKey);

    /**
     * The outcome is an int, not a boolean, because PKCS#11 reports a signature that does not
     * match as the CKR_SIGNATURE_INVALID code rather than as a separate false value.
     */
    abstract int Verify(byte[] pData, long ulDataLen, byte[] pSignature, long ulSignatureLen);

    abstract int Verify(byte[] pData, byte[] pSignature);

    abstract int Verify(Mechanism pMechanism, long lKey, byte[] pData, byte[] pSignature);

    abstract int VerifyUpdate(byte[] pPart, long ulPartLen);

    abstract int VerifyUpdate(byte[] pPart);

    abstract int VerifyFinal(byte[] pSignature, long ulSignatureLen);

    abstract int VerifyRecoverInit(Mechanism pMechanism, long lKey);

    abstract byte[] VerifyRecover(byte[] pSignature);

    /* Dual-function cryptographic Functions */
    abstract byte[] DigestEncryptUpdate(byte[] pPart);

    abstract byte[] DecryptDigestUpdate(byte[] pPart);

    abstract byte[] SignEncryptUpdate(byte[] pPart);

    abstract byte[] DecryptVerifyUpdate(byte[] pPart);

    /*  Key management Functions */
    abstract long GenerateKey(Mechanism pMechanism, CKA... pTemplate);

    /**
     * The standard call creates two objects, so both handles come back together in one array.
     */
    abstract long[] GenerateKeyPair(Mechanism pMechanism, CKA[] pPublicKeyTemplate, CKA[] pPrivateKeyTemplate);

    abstract byte[] WrapKey(Mechanism pMechanism, long lWrappingKey, long lKey);

    abstract long UnwrapKey(Mechanism pMechanism, long lUnwrappingKey, byte[] pWrappedKey, long ulWrappedKeyLen, CKA... pTemplate);

    abstract long DeriveKey(Mechanism pMechanism, long lBaseKey, CKA... pTemplate);

    /*  Random Functions */
    abstract int SeedRandom(byte[] pSeed, long ulSeedLen);

    abstract int GenerateRandom(byte[] RandomData, long ulRandomLen);

    abstract int GenerateRandom(byte[] RandomData);

    /**
     * Unlike the two overloads above, this overload allocates and returns the random bytes rather
     * than filling a buffer the caller supplies.
     */
    abstract byte[] GenerateRandom(int len);

    /**
     * Under current PKCS#11 these legacy calls only return the CKR_FUNCTION_NOT_PARALLEL code.
     */
    abstract int GetFunctionStatus();

    abstract int CancelFunction();
}
