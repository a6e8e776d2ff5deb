/*
 * Stand-in for the native ID capture engine of com.mitavik.mobile.rtr.idcapture (IdCaptureSession,
 * IdCaptureService, NativeObject). It knows the profiles MRZ, Passport_RU and DriverLicense_RU: a
 * frame is read by the same text recognition and field table as the data capture stand-in, and the
 * stability rises as the same fields are seen in more frames.
 */
package com.mitavik.stubs;

import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureDocumentType;
import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureFieldTag;
import com.mitavik.mobile.rtr.DataCapture;
import com.mitavik.mobile.rtr.IDataCaptureService;
import com.mitavik.mobile.rtr.IRecognitionService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.mitavik.mobile.rtr.idcapture.IdCaptureSession")
public class ShadowIdCaptureSession {
    private static final String[] PROFILES = {"MRZ", "Passport_RU", "DriverLicense_RU"};
    private static final DataCaptureDocumentType[] DOCUMENT_TYPES = {DataCaptureDocumentType.MRZ,
            DataCaptureDocumentType.Passport_RU, DataCaptureDocumentType.DriverLicense_RU_New};

    /** The native objects by pointer: an engine's bundle, or a session. */
    static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong pointers = new AtomicLong();

    /** A session's profile and the fields of the frames that agreed last. */
    private static final class Session {
        final int profile;
        final Agreement agreement = new Agreement();

        Session(int profile) {
            this.profile = profile;
        }
    }

    @RealObject
    private Object session;

    static int profileIndex(String profile) {
        for (int i = 0; i < PROFILES.length; i++)
            if (PROFILES[i].equals(profile))
                return i;
        return -1;
    }

    private static Class<?> rtrClass(String name) {
        try {
            return Class.forName("com.mitavik.mobile.rtr." + name, true, ShadowIdCaptureSession.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The scheme of a profile, as the data capture service lists it. */
    private static DataCapture.DataScheme scheme(int profile) {
        DataCapture.DataScheme[] schemes = ReflectionHelpers.callStaticMethod(rtrClass("DataSchemesListings"), "getDataSchemesForProfile",
                ClassParameter.from(DataCaptureDocumentType.class, DOCUMENT_TYPES[profile]));
        return schemes[0];
    }

    private static Object results(DataCapture.DataScheme scheme, IDataCaptureService.DataField[] fields, int stability) {
        return ReflectionHelpers.callConstructor(rtrClass("idcapture.DataCaptureResults"),
                ClassParameter.from(DataCapture.DataScheme.class, scheme),
                ClassParameter.from(IDataCaptureService.DataField[].class, fields),
                ClassParameter.from(IRecognitionService.ResultStabilityStatus.class, IRecognitionService.ResultStabilityStatus.values()[stability]),
                ClassParameter.from(IRecognitionService.Warning.class, null));
    }

    private static Object[] schemeResults(int profile) {
        Object[] results = (Object[]) java.lang.reflect.Array.newInstance(rtrClass("idcapture.DataCaptureResults"), 1);
        results[0] = results(scheme(profile), null, 0);
        return results;
    }

    @Implementation
    protected static String nativeGetPatternName(String profileName) {
        return profileName + ".rom";
    }

    @Implementation
    protected static long nativeCreateEngine(byte[] data) {
        long pointer = pointers.incrementAndGet();
        objects.put(pointer, data);
        return pointer;
    }

    @Implementation
    protected static long nativeCreateSession(long enginePointer, String profileName, Object context) {
        long pointer = pointers.incrementAndGet();
        objects.put(pointer, new Session(profileIndex(profileName)));
        return pointer;
    }

    @Implementation
    protected static Object nativeGetResults(long enginePointer, String profileName) {
        return schemeResults(profileIndex(profileName));
    }

    private Session session() {
        long pointer = ReflectionHelpers.callInstanceMethod(session, "getPointer");
        return (Session) objects.get(pointer);
    }

    @Implementation
    protected Object nativeGetSupportedSchemes() {
        return schemeResults(session().profile);
    }

    @Implementation
    protected Object nativeProcessYUVFrame(ByteBuffer buffer, int width, int height, int orientation, Rect areaOfInterest) {
        Session s = session();
        EngineImage frame = EngineImage.fromNv21(buffer, buffer.arrayOffset(), width, height, orientation);
        List<Tesseract.Word> words = areaOfInterest == null ? Tesseract.words(frame, 0, 0)
                : Tesseract.words(frame.crop(areaOfInterest), areaOfInterest.left, areaOfInterest.top);
        DataCaptureDocumentType documentType = DOCUMENT_TYPES[s.profile];
        List<IDataCaptureService.DataField> fields = new ArrayList<>();
        List<String> signature = new ArrayList<>();
        for (FieldTable.Field field : FieldTable.fields(documentType, Layouts.lines(words))) {
            Object namedId = ReflectionHelpers.callStaticMethod(rtrClass("DataCaptureUtils"), "getDataFieldIdName",
                    ClassParameter.from(DataCaptureDocumentType.class, documentType), ClassParameter.from(DataCaptureFieldTag.class, field.tag));
            String text = FieldTable.text(field.words);
            Point[] quadrangle = Layouts.quadrangle(Layouts.box(field.words));
            fields.add(ReflectionHelpers.callConstructor(IDataCaptureService.DataField.class,
                    ClassParameter.from(String.class, ReflectionHelpers.getField(namedId, "Id")),
                    ClassParameter.from(String.class, ReflectionHelpers.getField(namedId, "Name")),
                    ClassParameter.from(String.class, text), ClassParameter.from(Point[].class, quadrangle),
                    ClassParameter.from(IDataCaptureService.DataField[].class, null)));
            signature.add(field.tag + ":" + text);
        }
        s.agreement.add(signature);
        int stability = s.agreement.status(IRecognitionService.ResultStabilityStatus.values().length);
        return results(fields.isEmpty() ? null : scheme(s.profile), fields.toArray(new IDataCaptureService.DataField[0]), stability);
    }

    /** The natives of IdCaptureService. */
    @Implements(className = "com.mitavik.mobile.rtr.idcapture.IdCaptureService")
    public static class ShadowIdCaptureService {
        @Implementation
        protected static boolean nativeCheckValidSchemeName(String schemeId) {
            return profileIndex(schemeId) >= 0;
        }

        @Implementation
        protected static boolean nativeIsIdCaptureScheme(String scheme, com.mitavik.mobile.ocr4.Engine engine) {
            for (int i = 0; i < PROFILES.length; i++)
                if (scheme(i).Id.equals(scheme))
                    return true;
            return false;
        }
    }

    /** The native part of idcapture's NativeObject: freeing drops the object. */
    @Implements(className = "com.mitavik.mobile.rtr.idcapture.NativeObject")
    public static class ShadowIdNativeObject {
        @Implementation
        protected static void nativeFree(long pointer) {
            objects.remove(pointer);
        }
    }
}
