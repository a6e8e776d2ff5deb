/*
 * Part of the engine stand-in: how many frames in a row have given the same fields, which is what
 * the merger's status and the ID capture's stability rise with.
 */
package com.mitavik.stubs;

import java.util.ArrayList;
import java.util.List;

final class Agreement {
    private List<String> fields = new ArrayList<>();
    private int frames;

    /** Takes the fields of a frame, as "tag:text"; none make no agreement. */
    void add(List<String> frameFields) {
        frames = frameFields.isEmpty() ? 0 : frameFields.equals(fields) ? frames + 1 : 1;
        fields = frameFields;
    }

    /** The frames in a row that agree, at most the highest of the given statuses. */
    int status(int statuses) {
        return Math.min(frames, statuses - 1);
    }
}
