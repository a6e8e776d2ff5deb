/*
 * Runs frame recognition on a pool of worker threads that subclasses define. start checks the
 * frame geometry, stops any earlier run, then creates the workers. Each worker owns a direct
 * buffer sized for NV21 and registers its backing array in a shared map, linked to a one-slot
 * queue. A worker calls getNextBuffer to put its buffer in the shared pool and block. A frame then
 * arrives in one of two ways: submitFrame takes a pooled buffer and fills it natively from YUV
 * planes, or submitRequestedFrame receives an array the callback filled. stop interrupts and joins
 * the workers under externalLock and clears the map, so later frames are dropped.
 */
package com.mitavik.mobile.rtr;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

abstract class CaptureService implements IRecognitionService, IRecognitionService.ExtendedSettings {

	/**
	 * Upper bound for both width and height, checked in start.
	 */
	private static final int MAX_SIZE = 32512;

	protected Handler handler;
	protected Callback callback;
  private DebugLog debugLog;

	protected int width;
	protected int height;
	protected int orientation;
	protected Rect areaOfInterest;

  private Worker[] workers;
  private int numberOfThreads = 0;

  private EngineImpl mEngine;
	private Context context;

	protected String prevImageId;
	/**
	 * Incremented under the lock on this in invalidate, so subclasses can detect that settings
	 * changed during processing.
	 */
	protected int invalidateCounter = 0;

	protected final Object externalLock = new Object();
	/**
	 * Recreated in start with one party per worker.
	 */
	protected CyclicBarrier waitAllWorkersBarrier;
	/**
	 * Set to true at each start.
	 */
	protected volatile boolean updateLanguage;

	/**
	 * Holds worker buffers that are ready to receive a frame. Its capacity equals the worker
	 * count, so each worker's single offer fits.
	 */
	private ArrayBlockingQueue<ByteBuffer> buffers;
	/**
	 * Arrays use identity for equals and hashCode, so a lookup succeeds only with the exact array
	 * a worker registered.
	 */
	private ConcurrentHashMap<byte[], BlockingQueue<byte[]>> queuesMap = new ConcurrentHashMap<>();

	protected abstract class Worker implements Runnable {
		protected final int index;
		protected final Thread thread;
		protected String currentImageId;
		private ByteBuffer buffer;
		/**
		 * A single slot that signals that this worker's buffer has been filled.
		 */
		private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);

		public Worker(int index) {
			this.index = index;
			this.thread = new Thread(this);
			thread.start();
		}

		public void interrupt() {
			thread.interrupt();
		}

		public void join() throws InterruptedException {
			thread.join();
		}

		public void sleep(long ms) throws InterruptedException {
			Thread.sleep(ms);
		}

		public boolean isCurrentThread() {
			return thread == Thread.currentThread();
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			// Allocation happens on the worker's own thread and uses the width and height that
			// start set before creating the workers.
			buffer = allocateNewImageBuffer(width, height);
			queuesMap.put(buffer.array(), queue);
			try {
				doWork();
			} catch (final Exception e) {
				postOnError(e);
			}
		}

		protected abstract void doWork() throws Exception;

		/**
		 * Returns the buffer after it has been filled. If requested and nothing is pending, it
		 * first asks the callback to fill the array, then offers the buffer to the pool for
		 * submitFrame, then blocks until either path signals. A missing map entry means stop
		 * cleared the map, and the InterruptedException ends doWork.
		 */
		protected ByteBuffer getNextBuffer(boolean requestCamera) throws InterruptedException {
			BlockingQueue<byte[]> queue = queuesMap.get(buffer.array());
			if (queue != null) {
				if (requestCamera && queue.isEmpty()) callback.onRequestLatestFrame(buffer.array());
				buffers.offer(buffer);
				queue.take();
				return buffer;
			} else throw new InterruptedException();
		}

		protected ByteBuffer allocateNewImageBuffer(int width, int height) {
			// Full-resolution Y plus interleaved chroma at half resolution, rounded up. For
			// example, 641x481 gives 308321 + 2*321*241 = 463043 bytes.
			int capacity = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
			return ByteBuffer.allocateDirect(capacity);
		}

		protected void saveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest, ByteBuffer buffer) {
			currentImageId = debugLog.onSaveImageBufferNV21(width, height, orientation, areaOfInterest, buffer.array(), buffer.capacity());
		}

		protected void checkIsInterrupted() throws InterruptedException {
			// Lets doWork leave between steps once stop has interrupted the thread.
			if (isInterrupted()) throw new InterruptedException();
		}

		protected boolean isInterrupted() {
			return thread.isInterrupted();
		}

		/**
		 * Posts through the handler, so the callback sees the error on the handler's thread rather
		 * than the worker's.
		 */
		protected void postOnError(final Exception parameter) {
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(parameter);
					}
				});
			}
		}

		/**
		 * Empty text is not sent to the debug log.
		 */
		protected void attachDebugInfo(String txt) {
			if (txt.length() > 0) {
				debugLog.onAttachDebugInfo(currentImageId, txt);
			}
		}
	}

	CaptureService(Context context, EngineImpl engine, Callback callback) {
		this.context = context;
		this.mEngine = engine;
		// A Handler built without a Looper argument binds to the calling thread's Looper, so
		// construction needs such a thread; all posted callbacks run there.
		this.handler = new Handler();
		this.callback = callback;
    this.setDebugLog(null);
	}

	@Override
	public void setDebugLog(DebugLog debugInfo) {
    // A null argument installs a do-nothing log so later calls need no null checks; currentImageId
    // then stays null.
    if (debugInfo == null) {
      this.debugLog = new DebugLog() {
        @Override
        public String onSaveImageBufferNV21(int w, int h, int orientation, Rect areaOfInterest, byte[] data, int size) {
          return null;
        }

        @Override
        public void onAttachDebugInfo(String imageID, String infoXML) {
        }

        @Override
        public void onBeginSeries() {
        }

        @Override
        public void onEndSeries() {
        }
      };
    } else {
      this.debugLog = debugInfo;
    }
	}


	@Override
	public void start(int width, int height, int orientation, Rect areaOfInterest) {

		if (width <= 0 || width > MAX_SIZE)
			throw new IllegalArgumentException("Illegal width");

		if (height <= 0 || height > MAX_SIZE)
			throw new IllegalArgumentException("Illegal height");

		// Normalizes to 0..359; for example, -90 becomes (360 - 90) % 360 = 270 and 450 becomes
		// 90.
		if (orientation % 90 != 0) throw new IllegalArgumentException("The orientation of the video frame should be a multiple of 90.");
		orientation = (360 + orientation % 360) % 360;

		synchronized (externalLock) {
			// Ends any previous run first. externalLock is reentrant, so stop can take it again.
			stop();

			// A missing permission only posts an error; startup still continues.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(new SecurityException("MITAVIK RTR SDK requires INTERNET permission with the current license. See documentation for details"));
					}
				});
			}

			// Clipped against the frame as rotated by the new orientation.
			this.areaOfInterest = copyIntersectAreaOfInterest(areaOfInterest, width, height, orientation);
			this.width = width;
			this.height = height;
			this.orientation = orientation;

			doBeforeStart();

			debugLog.onBeginSeries();

			queuesMap.clear();
			// A count of 0 means one worker per available processor.
			workers = new Worker[numberOfThreads > 0 ? numberOfThreads : Runtime.getRuntime().availableProcessors()];
			buffers = new ArrayBlockingQueue<>(workers.length);
			waitAllWorkersBarrier = new CyclicBarrier(workers.length);
			updateLanguage = true;
			for (int i = 0; i < workers.length; i++) {
				workers[i] = doCreateWorker(i);
			}
		}
	}

	protected void doBeforeStart() {
		prevImageId = null;
	}

	protected abstract Worker doCreateWorker(int i);

	@Override
	public void stop() {

		// a worker cannot join itself, so stopping from a worker thread is deferred to the handler
		if (workers != null) {
			for (Worker worker : workers) {
				if (worker.isCurrentThread()) {
					handler.post(new Runnable() {
						public void run() {
							stop();
						}
					});
					return;
				}
			}
		}

		synchronized (externalLock) {
			if (workers != null) {

				doBeforeStop();

				// Interrupts every worker before joining any, so they wind down in parallel; the
				// interrupt also wakes a worker blocked in queue.take.
				for (Worker worker : workers) worker.interrupt();
				for (Worker worker : workers) {
					try {
						worker.join();
					} catch (InterruptedException e) {
					}
				}

				// Drops pending posts, including queued error callbacks and deferred stop calls.
				handler.removeCallbacksAndMessages(null);

				doOnStop();

				// With the map empty, getNextBuffer throws and any submitted frame is dropped.
				queuesMap.clear();

				workers = null;

				debugLog.onEndSeries();
			}
		}

	}

	protected void doBeforeStop() {
	}

	protected void doOnStop() {
	}

	protected EngineImpl getEngine() {

		return mEngine;
	}

	@Override
	public void setAreaOfInterest(Rect areaOfInterest) {

		// Null is allowed and clears the area. Unlike in start, the rectangle is not clipped to
		// the frame.
		if (areaOfInterest != null && (areaOfInterest.left > areaOfInterest.right || areaOfInterest.top > areaOfInterest.bottom))
			throw new IllegalArgumentException("Illegal area of interest");

		Rect oldAreaOfInterest = this.areaOfInterest;
		this.areaOfInterest = areaOfInterest != null ? new Rect(areaOfInterest) : null;

		// Rect.equals compares coordinates, so setting an equal rectangle does not invalidate.
		if (!Objects.equals(oldAreaOfInterest, this.areaOfInterest)) {
			invalidate();
		}
	}

	/**
	 * For example, a 640x480 frame at 90 degrees gives bounds of 480x640, so (0,0,600,600) becomes
	 * (0,0,480,600).
	 */
	private static Rect copyIntersectAreaOfInterest(Rect areaOfInterest, int width, int height, int orientation) {
		if (areaOfInterest != null) {
			int _width = width;
			int _height = height;

			// swap the frame sides if the orientation is 90 or 270
			if (orientation % 180 == 90) {

				_width = height;
				_height = width;
			}

			Rect copy = new Rect(areaOfInterest);

			// with no intersection the copy is left unchanged
			copy.intersect(0, 0, _width, _height);
			return copy;
		} else return null;
	}

	void invalidate() {
		if (workers != null) {
			// Uses the lock on this, not externalLock, so it does not wait for start or stop.
			synchronized(this)
			{
				invalidateCounter++;
				doInvalidate();
			}
		}
	}

	protected abstract void doInvalidate();

	@Override
    public void submitRequestedFrame(byte[] data) {
		// Frames are ignored when the service is not running.
		if (workers != null) {
			BlockingQueue<byte[]> queue = queuesMap.get(data);
			if (queue != null) {
				queue.offer(data);
			} else {
				Log.w("RecognitionService", "You must fill in and pass to the 'submitRequestedFrame' the same buffer, " +
								"which was provided in the 'onRequestLatestFrame' call");
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void submitFrame(Image image) {
		if (workers != null) {
			if (image.getFormat() != ImageFormat.YUV_420_888) {
				// Unlike worker errors, this is called directly on the caller's thread.
				callback.onError(new IllegalArgumentException("Only YUV420_888 image is supported"));
				return;
			}
			// poll does not block; if every worker is busy, the frame is dropped.
			ByteBuffer buffer = buffers.poll();
			if (buffer != null) {
				ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
				ByteBuffer bufferU = image.getPlanes()[1].getBuffer();
				ByteBuffer bufferV = image.getPlanes()[2].getBuffer();
				// ySize is the number of luma samples, width times height.
				nativeFillBufferFromYUV(buffer, bufferY, bufferU, bufferV, image.getWidth() * image.getHeight());
				// stop() may have cleared the map since the check above; the frame is then dropped.
				BlockingQueue<byte[]> queue = queuesMap.get(buffer.array());
				if (queue != null) queue.offer(buffer.array());
			}
		}
	}

	private native void nativeFillBufferFromYUV(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int ySize);

  @Override
  public IRecognitionService.ExtendedSettings getExtendedSettings() {
    return this;
  }

  @Override
  public int getProcessingThreadsCount() {
    return numberOfThreads;
  }

  @Override
  public void setProcessingThreadsCount(int threadsCount) {
    // Accepts 0 to 64, where 0 means automatic. The value takes effect at the next start.
    if (threadsCount < 0 || threadsCount > 64) {
      throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
    }
    numberOfThreads = threadsCount;
  }

  @Override
  public void setNamedProperty(String name, Object value) {
    if (name == null)
      throw new IllegalArgumentException("Argument 'name' is null");

    // No names are recognized, so every non-null name throws.
    switch (name) {
      default:
        throw new IllegalArgumentException("Unknown property name");
    }
  }
}
