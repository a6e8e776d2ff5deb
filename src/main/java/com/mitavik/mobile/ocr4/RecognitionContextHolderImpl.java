/*
 * Ties a recognition context's lifetime to the holder. The constructor creates the context and may
 * throw LicenseException; close destroys it and unregisters the holder from the engine when one
 * exists.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.rtr.Engine.LicenseException;

/**
 * Creates a recognition context on construction and destroys it on close.
 */
abstract class RecognitionContextHolderImpl implements RecognitionContextHolder {
    private RecognitionContext _context;

    RecognitionContextHolderImpl() throws LicenseException {
        _context = RecognitionContext.createInstance();
    }

    /**
     * @return the context, or null when it could not be created or the holder is closed
     */
    RecognitionContext getContext() {
        return _context;
    }

    @Override
    public void close() {
        RecognitionContext context;
        // Taking and clearing the field under the lock means only one close call gets the context;
        // any later call passes null.
        synchronized (this) {
            context = _context;
            _context = null;
        }
        RecognitionContext.destroyInstance(context);
        Engine engine = Engine.getInstance();
        if (engine != null) {
            engine.removeContextHolder(this);
        }
    }
}
