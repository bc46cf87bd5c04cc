/*
 * Runs the wrapper end to end against a software token library. A fresh token is set up once for
 * the class, then the tests exercise sessions, objects, cryptography and error reporting on the
 * shared static instance. Its session, login and throwError flag carry over between tests, so
 * cryptoAndErrors sets throwError back to true before it ends.
 */
package com.bradevel.p11;

import static org.junit.Assert.*;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.wrapper.*;
import java.security.MessageDigest;
import org.junit.*;

public class Pkcs11Test {

    static Pkcs11 p = Pkcs11.create("/usr/lib/softhsm/libsofthsm2.so");

    static byte[] data = new byte[16];

    @BeforeClass
    public static void token() throws Exception {
        // waitFor makes sure the empty target/tokens directory exists before the library is
        // initialized.
        new ProcessBuilder("sh", "-c", "rm -rf target/tokens; mkdir target/tokens").start().waitFor();
        // During setup any failure throws instead of only setting rv.
        p.throwError = true;
        p.Initialize(0);
        // An SO PIN length of 5 keeps the whole "sopin"; the label is 32 zero bytes, passed on as
        // characters.
        p.InitToken(p.GetSlotList(true)[0], "sopin".getBytes(), 5, new byte[32]);
        p.OpenSession((int) CKF_RW_SESSION);
        p.LoginSo("sopin");
        // As SO, sets the user PIN, then switches to a user login.
        p.InitPIN("user".getBytes(), 4);
        p.Logout();
        p.LoginUser("user");
    }

    @AfterClass
    public static void finish() {
        p.Finalize();
        // After Finalize the session query fails, so the session reads as closed.
        assertFalse(p.isSessionOpen());
    }

    @Test
    public void sessionsAndObjects() {
        CK_TOKEN_INFO token = new CK_TOKEN_INFO();
        p.GetTokenInfo(p.getOpenSlotId(), token);
        assertNotEquals(0, token.flags & CKF_USER_PIN_INITIALIZED);
        assertFalse(p.isSupportSm2());
        p.SetPIN("user".getBytes(), 4, "pin2".getBytes(), 4);
        p.CloseSession();
        assertFalse(p.isSessionOpen());
        p.OpenSession((int) CKF_RW_SESSION);
        // Closing the session ended the login, so the first call logs in with pin2; the second
        // finds the session logged in and never checks "wrong".
        p.LoginUserOnce("pin2");
        p.LoginUserOnce("wrong");
        CKA label = new CKA(CKA_LABEL, "copy".toCharArray());
        // Only the copy carries the label, so a search on that label must return exactly its
        // handle.
        long copy = p.CopyObject(p.CreateObject(new CKA(CKA_CLASS, CKO_DATA)), label);
        p.FindObjectsInit(label);
        assertArrayEquals(new long[] {copy}, p.FindObjects());
        p.FindObjectsFinal();
        assertEquals("copy", new String((char[]) p.GetAttributeValue(copy, (int) CKA_LABEL)));
        assertTrue(p.isBooleanCkaType((int) CKA_TOKEN) && p.isIntegerCkaType((int) CKA_CLASS));
    }

    @Test
    public void cryptoAndErrors() throws Exception {
        Mechanism ecb = new Mechanism(CKM_AES_ECB, null), cmac = new Mechanism(CKM_AES_CMAC, null);
        long key = p.GenerateKey(new Mechanism(CKM_AES_KEY_GEN, null), new CKA(CKA_VALUE_LEN, 16L));
        // One 16-byte block of zeros round-trips unchanged through ECB.
        assertArrayEquals(data, p.Decrypt(ecb, key, p.Encrypt(ecb, key, data)));
        p.Verify(cmac, key, data, p.Sign(cmac, key, data));
        p.DigestInit(new Mechanism(CKM_SHA256, null));
        // The length argument cuts data to 3 bytes, so the digest must equal SHA-256 of three zero
        // bytes.
        p.DigestUpdate(data, 3);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[3]), p.DigestFinal());
        byte[] random = data.clone();
        // Only the first 4 bytes are replaced; the last 12 must still equal data.
        p.GenerateRandom(random, 4);
        assertNotEquals(new String(data), new String(random));
        assertEquals(new String(data, 4, 12), new String(random, 4, 12));
        // From here on, failures return codes instead of throwing.
        p.throwError = false;
        assertEquals(CKR_SIGNATURE_INVALID, p.Verify(cmac, key, data, new byte[16]));
        assertEquals(CKR_FUNCTION_NOT_SUPPORTED, p.SignRecoverInit(cmac, key));
        // Object-returning functions give null when they fail.
        assertNull(p.DecryptVerifyUpdate(data));
        assertNull(p.GetOperationState());
        assertEquals(CKR_FUNCTION_NOT_PARALLEL, p.GetFunctionStatus());
        p.onetimeThrow = p.throwCkrLine = true;
        // The assertThrows lambda that calls Encrypt sits two lines below, and that is the line
        // run records.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 2;
        assertEquals("CKR_OPERATION_NOT_INITIALIZED: C_Encrypt failed at line " + line,
                assertThrows(RuntimeException.class, () -> p.Encrypt(data)).getMessage());
        // The previous failure used up onetimeThrow, so this one returns null.
        assertNull(p.Encrypt(data));
        p.throwError = true;
        assertThrows(RuntimeException.class, () -> p.Encrypt(data));
    }
}
