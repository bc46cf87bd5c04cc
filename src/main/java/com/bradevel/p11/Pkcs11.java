/*
 * Exposes the PKCS#11 functions of one or more native libraries as methods named after them,
 * without a hand-written wrapper for each. create builds a runtime subclass that routes every
 * abstract method to call. call finds the C_ method with the matching name on the loaded module,
 * reshapes the arguments and invokes it through run. run turns any failure into a return code in
 * rv, records the caller's line and throws when throwError or onetimeThrow asks for it. Initialize
 * must come first to choose and load a library, and OpenSession must come before anything that
 * uses the stored session handle.
 */
package com.bradevel.p11;

import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.wrapper.*;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.*;
import java.util.*;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import org.xipki.pkcs11.wrapper.PKCS11Module;
import org.xipki.pkcs11.wrapper.attrs.*;

//Pkcs11Interface on the PKCS#11 libraries given to create, a libId indexing them
abstract class Pkcs11 extends Pkcs11Interface {

    //vendor-defined, as one HSM maker has it
    static final long CKM_SM1_ECB = 0x80000010L, CKM_SM2 = 0x80008000L;

    private String[] libraries;

    /**
     * Loaded modules by libId, filled lazily by Initialize and reused when the same libId is
     * initialized again.
     */
    private PKCS11[] modules;

    /**
     * Module of the last Initialize, used by call and the session methods.
     */
    private PKCS11 p11;

    /**
     * lib is the libId of the last Initialize; ckrLine is the caller's source line of the last
     * failure seen by run.
     */
    private int lib, ckrLine;

    /**
     * Handle and slot of the last OpenSession; call inserts session where the C_ function needs
     * one more leading argument.
     */
    private long session, slotId;

    interface Call {
        void run() throws Exception;
    }

    /**
     * Only records the library paths; nothing is loaded until Initialize.
     */
    static Pkcs11 create(String... libraries) {
        try {
            // The lookup defines the subclass in this class's package, and each intercepted method
            // becomes call(method, args) on the instance itself.
            Pkcs11 p = new ByteBuddy().subclass(Pkcs11.class).method(isAbstract())
                    .intercept(InvocationHandlerAdapter.of((o, m, a) -> ((Pkcs11) o).call(m, a))).make()
                    .load(Pkcs11.class.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(MethodHandles.lookup()))
                    .getLoaded().getDeclaredConstructor().newInstance();
            p.libraries = libraries;
            p.modules = new PKCS11[libraries.length];
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    //an abstract method calls C_ + its name: a byte[] is cut to the long after it, and is char[] where
    //C_ takes that; the session goes first where C_ takes one more; useUtf8 is true; pInfo is filled
    Object call(Method m, Object[] a) {
        // Takes the first public PKCS11 method with that name; get throws if there is none, and
        // since this happens outside run it is not turned into a return code.
        Method f = Arrays.stream(PKCS11.class.getMethods())
                .filter(c -> c.getName().equals("C_" + m.getName())).findFirst().get();
        Class<?>[] t = m.getParameterTypes(), p = f.getParameterTypes();
        List<Object> args = new ArrayList<>();
        // Example: DigestUpdate(data, 3) leaves a copy of data's first 3 bytes in place of the
        // array and drops the 3; a length above the array's size pads with zeros.
        for (int i = 0; i < t.length; i++) {
            if (i > 0 && t[i] == long.class && t[i - 1] == byte[].class)
                args.set(args.size() - 1, Arrays.copyOf((byte[]) a[i - 1], (int) (long) a[i]));
            else
                args.add(a[i]);
        }
        // An int-returning method whose C_ function returns a structure, like GetTokenInfo(slot,
        // info), passes that structure last; it is taken out so its fields can be filled from the
        // result.
        Object pInfo = m.getReturnType() == int.class && f.getReturnType() != void.class
                ? args.remove(args.size() - 1) : null;
        if (args.size() < p.length && p[p.length - 1] == boolean.class)
            args.add(true);
        if (args.size() < p.length)
            args.add(0, session);
        // Every byte[] becomes char[] when the C_ function has any char[] parameter, so PINs and
        // labels go across as characters decoded with the default charset.
        args.replaceAll(x -> x instanceof byte[] && List.of(p).contains(char[].class)
                ? new String((byte[]) x).toCharArray() : x);
        // A long result defaults to 0 rather than null, so a failed call of a long-returning
        // method does not break on unboxing.
        Object[] answer = {m.getReturnType() == long.class ? 0L : null};
        run(f.getName(), () -> {
            answer[0] = f.invoke(p11, args.toArray());
            // pInfo must be an instance of the returned structure's class, since each of that
            // class's public fields is set on it.
            for (Field field : pInfo == null ? new Field[0] : answer[0].getClass().getFields())
                field.set(pInfo, field.get(answer[0]));
        });
        return m.getReturnType() == int.class ? rv : answer[0];
    }

    //sets rv; on failure records the caller's line and throws if asked to
    int run(String function, Call call) {
        try {
            call.run();
            return rv = 0;
        } catch (Exception e) {
            // Reflective invocation wraps the library's exception, so the cause carries the
            // PKCS#11 code; any other exception maps to CKR_GENERAL_ERROR.
            Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
            rv = (int) (c instanceof PKCS11Exception x ? x.getErrorCode() : CKR_GENERAL_ERROR);
            // Drops frames of classes this object is an instance of (this class, the generated
            // subclass and their supertypes), leaving the first outside caller's line.
            ckrLine = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                    .walk(s -> s.dropWhile(f -> f.getDeclaringClass().isInstance(this)).findFirst().get().getLineNumber());
            if (throwError || onetimeThrow) {
                // Cleared before throwing, so a one-time request covers a single failure.
                onetimeThrow = false;
                throwCkr(rv, function + " failed");
            }
            return rv;
        }
    }

    void throwCkr(int rv, String message) {
        // Example: "CKR_OPERATION_NOT_INITIALIZED: C_Encrypt failed at line N", with the suffix
        // only when throwCkrLine is set.
        throw new RuntimeException(ckrCodeToName(rv) + ": " + message + (throwCkrLine ? " at line " + ckrLine : ""));
    }

    int lastCkrLine() {
        return ckrLine;
    }

    int Initialize(long libId) {
        // Set before loading, so lib names the new library even when loading fails.
        lib = (int) libId;
        return run("C_Initialize", () -> {
            if (modules[lib] == null)
                modules[lib] = PKCS11Module.getInstance(libraries[lib]).getPKCS11Module();
            (p11 = modules[lib]).C_Initialize(null, true);
        });
    }

    int Finalize() {
        return run("C_Finalize", () -> p11.C_Finalize(null));
    }

    int OpenSession(int flag) {
        // Uses the first slot whose token info has CKF_TOKEN_INITIALIZED; with none, getAsLong
        // throws and run reports CKR_GENERAL_ERROR. Each GetTokenInfo also runs through run,
        // overwriting rv before the outer run sets it.
        return run("C_OpenSession", () -> session = p11.C_OpenSession(slotId = Arrays.stream(p11.C_GetSlotList(true))
                .filter(s -> (GetTokenInfo(s).flags & CKF_TOKEN_INITIALIZED) != 0).findFirst().getAsLong(),
                flag | CKF_SERIAL_SESSION, null, null));
    }

    int getOpenSlotId() {
        return (int) slotId;
    }

    boolean isSessionOpen() {
        try {
            // Any failure, such as a closed session or a finalized library, counts as not open.
            return p11.C_GetSessionInfo(session) != null;
        } catch (Exception e) {
            return false;
        }
    }

    int LoginUser(byte[] pin) {
        return Login(CKU_USER, pin);
    }

    int LoginUser(String pin) {
        // getBytes uses the platform's default charset.
        return LoginUser(pin.getBytes());
    }

    int LoginUserOnce(String pin) {
        // When the session is already logged in, the PIN is never checked; rv is still reset to 0.
        return isLoggedIn() ? (rv = 0) : LoginUser(pin);
    }

    int LoginSo(byte[] pin) {
        return Login(CKU_SO, pin);
    }

    int LoginSo(String pin) {
        return LoginSo(pin.getBytes());
    }

    int LoginSoOnce(String pin) {
        return isLoggedIn() ? (rv = 0) : LoginSo(pin);
    }

    boolean isLoggedIn() {
        CK_SESSION_INFO info = GetSessionInfo();
        // A null info from a failed GetSessionInfo, or a public state, means no one is logged in.
        return info != null && info.state != CKS_RO_PUBLIC_SESSION && info.state != CKS_RW_PUBLIC_SESSION;
    }

    int GetAttributeValue(long lObject, CKA... pTemplate) {
        CK_ATTRIBUTE[] template = Arrays.copyOf(pTemplate, pTemplate.length, CK_ATTRIBUTE[].class);
        // Returns rv as set by run; on failure each pValue stays as given.
        run("C_GetAttributeValue", () -> p11.C_GetAttributeValue(session, lObject, template, true));
        for (int i = 0; i < template.length; i++)
            pTemplate[i].pValue = template[i].pValue;
        return rv;
    }

    Object GetAttributeValue(long lObject, int type) {
        // pValue starts null, so an unreadable attribute yields null.
        CKA attribute = new CKA(type, null);
        GetAttributeValue(lObject, attribute);
        return attribute.pValue;
    }

    boolean isBooleanCkaType(int type) {
        // The classification comes from the xipki attribute type table, not from the token.
        return Attribute.getInstance(type) instanceof BooleanAttribute;
    }

    boolean isIntegerCkaType(int type) {
        return Attribute.getInstance(type) instanceof LongAttribute;
    }

    long[] FindObjects() {
        long[][] found = {null};
        // Returns at most 100 handles per call, or null on failure, so larger results need
        // repeated calls before FindObjectsFinal.
        run("C_FindObjects", () -> found[0] = p11.C_FindObjects(session, 100));
        return found[0];
    }

    byte[] Encrypt(Mechanism pMechanism, long lKey, byte[] pData) {
        // Single-part shortcut: if the init fails the result is null and rv holds the code.
        return EncryptInit(pMechanism, lKey) == 0 ? Encrypt(pData) : null;
    }

    byte[] Decrypt(Mechanism pMechanism, long lKey, byte[] pEncryptedData) {
        return DecryptInit(pMechanism, lKey) == 0 ? Decrypt(pEncryptedData) : null;
    }

    byte[] Digest(Mechanism pMechanism, byte[] pData) {
        return DigestInit(pMechanism) == 0 ? Digest(pData) : null;
    }

    byte[] Sign(Mechanism pMechanism, long lKey, byte[] pData) {
        return SignInit(pMechanism, lKey) == 0 ? Sign(pData) : null;
    }

    int Verify(Mechanism pMechanism, long lKey, byte[] pData, byte[] pSignature) {
        // On init failure this returns that code from rv; otherwise it returns Verify's code.
        return VerifyInit(pMechanism, lKey) == 0 ? Verify(pData, pSignature) : rv;
    }

    int GenerateRandom(byte[] RandomData, long ulRandomLen) {
        // Example: a 16-byte buffer with length 4 gets new bytes in its first 4 places, and the
        // other 12 stay as they were.
        byte[] random = GenerateRandom((int) ulRandomLen);
        if (random != null)
            System.arraycopy(random, 0, RandomData, 0, random.length);
        return rv;
    }

    byte[] GenerateRandom(int len) {
        byte[] random = new byte[len];
        return GenerateRandom(random) == 0 ? random : null;
    }

    //whether a token slot of library libId lists the mechanism
    private boolean isSupported(long libId, long mechanism) {
        // Uses the module for libId rather than the current one; for a libId never initialized the
        // module is null, the call fails inside run, and the answer is false with rv set to
        // CKR_GENERAL_ERROR.
        PKCS11 module = modules[(int) libId];
        boolean[] found = {false};
        run("C_GetMechanismList", () -> {
            // Checks every slot holding a token; one match is enough.
            for (long s : module.C_GetSlotList(true))
                found[0] |= Arrays.stream(module.C_GetMechanismList(s)).anyMatch(m -> m == mechanism);
        });
        return found[0];
    }

    boolean isSupportSm1() {
        return isSupportSm1(lib);
    }

    boolean isSupportSm1(long libId) {
        return isSupported(libId, CKM_SM1_ECB);
    }

    boolean isSupportSm2() {
        return isSupportSm2(lib);
    }

    boolean isSupportSm2(long libId) {
        return isSupported(libId, CKM_SM2);
    }
}
