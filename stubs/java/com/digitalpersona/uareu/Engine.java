// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. The engine makes templates from images and compares them. This stand-in's
// template is the image bytes, and two templates match (dissimilarity 0) only when equal.
package com.digitalpersona.uareu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine {
    public static final int MAX_DISSIMILARITY = Integer.MAX_VALUE;
    private static final int ENROLLMENT_VIEWS = 4;

    public static class Candidate {
        public int fmd_index;
        public int view_index;
    }

    public static class PreEnrollmentFmd {
        public Fmd fmd;
        public int view_index;
    }

    public interface EnrollmentCallback {
        PreEnrollmentFmd GetFmd(Fmd.Format format);
    }

    public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
        if (fid == null || fid.getData() == null || fid.getData().length == 0) {
            throw new UareUException("Empty image");
        }
        return new Fmd(fid.getData().clone(), format);
    }

    /** Asks the callback for views until enough agree; null when the callback gives up. */
    public Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback callback) throws UareUException {
        Fmd first = null;
        for (int views = 0; views < ENROLLMENT_VIEWS; ) {
            PreEnrollmentFmd pre = callback.GetFmd(format);
            if (pre == null || pre.fmd == null) {
                return null;
            }
            if (first == null || Arrays.equals(first.getData(), pre.fmd.getData())) {
                first = first == null ? pre.fmd : first;
                views++;
            }
        }
        return new Fmd(first.getData(), format);
    }

    /** The candidates (at most count) whose dissimilarity to fmd is under the threshold. */
    public Candidate[] Identify(Fmd fmd, int viewIndex, Fmd[] fmds, int threshold, int count) throws UareUException {
        List<Candidate> found = new ArrayList<>();
        for (int i = 0; i < fmds.length && found.size() < count; i++) {
            // viewIndex is unused here and each candidate's view_index stays 0, whereas the SDK
            // compares the given view of fmd.
            int dissimilarity = fmds[i] != null && Arrays.equals(fmd.getData(), fmds[i].getData()) ? 0 : MAX_DISSIMILARITY;
            if (dissimilarity < threshold) {
                Candidate candidate = new Candidate();
                candidate.fmd_index = i;
                found.add(candidate);
            }
        }
        return found.toArray(new Candidate[0]);
    }
}
