/*
 * Runs capture worker threads that pass frames to a native capture service and report each frame's
 * outcome on the handler. Each worker keeps its own copy of the inherited invalidateCounter. When
 * that copy is stale, or no native service exists, the worker waits at the shared barrier; then,
 * under the service lock, the first worker closes the native service and initializes a new one
 * with the current orientation, area of interest and document size. Each frame then goes through
 * AddImage. On CS_ResultReady, GetResult fills a new buffer, and everything is converted to public
 * types and posted to the callback. Stopping closes the native service.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

class ImageCaptureService extends CaptureService implements IImageCaptureService, IImageCaptureService.ExtendedSettings
{
	private Context context;

	private float documentWidth = 0;
	private float documentHeight = 0;

	ImageCaptureService(Context context, EngineImpl engine, IRecognitionService.Callback callback)
	{
		super(context, engine, callback);
		this.context = context;
	}

	@Override
	public void setDocumentSize(float documentWidth, float documentHeight)
	{
		// Zero is allowed, so passing 0 for either dimension turns off the document size; for
		// example, (85.6, 0) initializes with useDocumentSize false.
		if (documentWidth < 0 || documentHeight < 0)
			throw new IllegalArgumentException("Document size must be zero or positive numbers.");
		this.documentWidth = documentWidth;
		this.documentHeight = documentHeight;
		// Both fields are assigned before invalidate, so a rebuild that follows reads the new
		// width and height together.
		this.invalidate();
	}

	@Override
	public IImageCaptureService.ExtendedSettings getExtendedSettings()
	{
		return this;
	}

	@Override
	protected Worker doCreateWorker(int threadIndex)
	{
		return new Worker(threadIndex);
	}

	@Override
	protected void doInvalidate()
	{
	}

	@Override
	protected void doOnStop()
	{
		// Clearing the flag on stop makes the first frame after a restart initialize a fresh
		// native service.
		releaseNativeImageCaptureService();
	}

	protected void doBeforeStart()
	{
	}

	private void releaseNativeImageCaptureService()
	{
		if(nativeImageCaptureServiceInitialized)
		{
			nativeImageCaptureServiceClose();
			nativeImageCaptureServiceInitialized = false;
		}
	}

	/**
	 * volatile because workers read it outside the lock at the top of every frame.
	 */
	private volatile boolean nativeImageCaptureServiceInitialized = false;

	/**
	 * The service's invalidate counter when the native service was last built.
	 */
	private int nativeImageCaptureServiceCounter;

	class Worker extends CaptureService.Worker
	{
		Worker(int threadIndex) { super(threadIndex); }

		/**
		 * Starts at 0 and is compared with the service counter; while no native service exists,
		 * the first frame always takes the rebuild path.
		 */
		private int invalidateCounter = 0;

		@Override
		protected void doWork() throws Exception
		{
			// Keep processing frames after a reported error; stop only on interruption
			while (true)
			{
				try
				{
					do
					{
						checkIsInterrupted();

						if (!nativeImageCaptureServiceInitialized || this.invalidateCounter != ImageCaptureService.this.invalidateCounter)
						{
							// Workers wait here before touching the native service, so a close and
							// re-initialize runs only after they meet at the barrier.
							waitAllWorkersBarrier.await();
							synchronized(ImageCaptureService.this)
							{
								// Only the first worker in rebuilds, closing the service built for
								// older settings; later ones find it built for the current counter
								// and just sync their own.
								if (!nativeImageCaptureServiceInitialized || nativeImageCaptureServiceCounter != ImageCaptureService.this.invalidateCounter)
								{
									releaseNativeImageCaptureService();
									if (!nativeImageCaptureServiceInitialized)
									{
										// Without an area of interest, orientation and all four
										// edges are passed as 0.
										if (areaOfInterest != null)
											nativeImageCaptureServiceInitialize(context.getAssets(), orientation, areaOfInterest.left, areaOfInterest.top, areaOfInterest.right, areaOfInterest.bottom, documentWidth > 0 && documentHeight > 0, documentWidth, documentHeight);
										else
											nativeImageCaptureServiceInitialize(context.getAssets(), 0, 0, 0, 0, 0, documentWidth > 0 && documentHeight > 0, documentWidth, documentHeight);
										nativeImageCaptureServiceInitialized = true;
										// Recording the counter lets workers that enter later skip
										// the rebuild and only copy the counter.
										nativeImageCaptureServiceCounter = ImageCaptureService.this.invalidateCounter;
									}
								}
								this.invalidateCounter = ImageCaptureService.this.invalidateCounter;
							}
						}

						checkIsInterrupted();

						final ByteBuffer imageBuffer = getNextBuffer(true);

						checkIsInterrupted();

						// arrayOffset needs an array-backed buffer and throws for a direct or
						// read-only one; that exception reaches the error handler below.
						Status status = nativeImageCaptureServiceAddImage(imageBuffer, imageBuffer.arrayOffset(),
								width, height);

						if (status.CaptureState == TCaptureState.CS_ResultReady)
						{
							// A new buffer for each result means the image handed to the callback
							// is not overwritten by later results from this loop.
							ByteBuffer newImageBuffer = allocateNewImageBuffer(width, height);
							Status result = nativeImageCaptureServiceGetResult(
									newImageBuffer, newImageBuffer.arrayOffset(),
									width, height);

							postOnProcessed(status, result, newImageBuffer);
						}
						else
						{
							postOnProcessed(status, null, null);
						}
					} while (true);
				}
				catch (InterruptedException e)
				{
				}
				catch (Exception e)
				{
					// If the thread is not interrupted, the error is posted and the outer loop
					// resumes taking frames; an interruption or InterruptedException ends the
					// worker.
					if (!isInterrupted())
					{
						postOnError(e);
						continue;
					}
				}
				return;
			}
		}
	}

	/**
	 * Native types 0 and 1 both map to Text with their quality, and any other type maps to Unknown
	 * with the raw type stored as Quality; for example, type 7 with quality 40 gives Unknown, 7.
	 * Null input yields null.
	 */
	static IImageCaptureService.QualityAssessmentForOcrBlock[] toExternal(Status.Block[] blocks)
	{
		if (blocks != null)
		{
			IImageCaptureService.QualityAssessmentForOcrBlock[] result = new IImageCaptureService.QualityAssessmentForOcrBlock[blocks.length];

			for (int i = 0; i < blocks.length; i++)
			{
				Status.Block block = blocks[i];
				switch (block.Type)
				{
					case 0:
					case 1:
						result[i] = new IImageCaptureService.QualityAssessmentForOcrBlock(IImageCaptureService.QualityAssessmentForOcrBlockType.Text, block.Quality, block.Rect);
						break;
					default:
						result[i] = new IImageCaptureService.QualityAssessmentForOcrBlock(IImageCaptureService.QualityAssessmentForOcrBlockType.Unknown, block.Type, block.Rect);
				}
			}
			return result;
		}
		return null;
	}

	private void postOnProcessed(final Status status, final Status result, final ByteBuffer imageBuffer)
	{
		if (callback != null)
		{
			final IImageCaptureService.Callback _callback = (IImageCaptureService.Callback)callback;
			// Conversion runs on the worker thread, and only the callback call is posted, so
			// documentWidth and documentHeight are read at post time.
			final IImageCaptureService.Status _status = new IImageCaptureService.Status(new Point(status.DeltaX, status.DeltaY), status.ImageQuality, status.DocumentEdges, toExternal(status.Blocks));

			final IImageCaptureService.Result _result = result != null
					? new IImageCaptureService.Result(imageBuffer, width, height, result.DocumentEdges, documentWidth, documentHeight, toExternal(result.Blocks))
					: null;

			handler.post(new Runnable() {
				@Override
				public void run() {
					_callback.onFrameProcessed(_status, _result);
				}
			});
		}
	}

	void close()
	{
		this.stop();
	}

	native Status nativeImageCaptureServiceAddImage(ByteBuffer imageBuffer, final int imageBufferOffset,
	                                                final int width, int height);
	native Status nativeImageCaptureServiceGetResult(ByteBuffer resultBuffer, final int resultBufferOffset,
	                                                 final int width, final int resultHeight);
	native void nativeImageCaptureServiceClose();
	native void nativeImageCaptureServiceInitialize(
			AssetManager assetManager,
			int fixedOrientation,
			int areaOfInterestLeft,
			int areaOfInterestTop,
			int areaOfInterestRight,
			int areaOfInterestBottom,
			boolean useDocumentSize,
			float documentWidth,
			float documentHeight) ;

	/**
	 * Holds one native frame result; the capture state is mapped by ordinal, so any value outside
	 * 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	static final class Status
	{
		public final int DeltaX;
		public final int DeltaY;
		public final int ImageQuality;
		public final TCaptureState CaptureState;
		public final float IsSuitableForOcr;
		public final Point[] DocumentEdges;

		public final Block[] Blocks;

		public final class Block
		{
			final int Type;
			final Rect Rect;
			final int Quality;

			Block(int type, Rect rect, int quality)
			{
				this.Type = type;
				this.Rect = rect;
				this.Quality = quality;
			}
		}

		Status(int captureState, int deltaX, int deltaY, int imageQuality, float isSuitableForOcr,
		       int p1X, int p1Y, int p2X, int p2Y, int p3X, int p3Y, int p4X, int p4Y,
		       int qualityAssessmentForOcrBlockCount)
		{
			this.CaptureState = TCaptureState.values()[captureState];
			this.DeltaX = deltaX;
			this.DeltaY = deltaY;
			this.ImageQuality = imageQuality;
			this.IsSuitableForOcr = isSuitableForOcr;

			// Only the X coordinates are checked, so corners (0,5), (0,9), (0,3), (0,1) still give
			// null edges.
			if (p1X == 0 && p2X == 0 && p3X == 0 && p4X == 0)
			{
				this.DocumentEdges = null;
			}
			else
			{
				this.DocumentEdges = new Point[4];
				this.DocumentEdges[0] = new Point(p1X, p1Y);
				this.DocumentEdges[1] = new Point(p2X, p2Y);
				this.DocumentEdges[2] = new Point(p3X, p3Y);
				this.DocumentEdges[3] = new Point(p4X, p4Y);
			}
			// A count of 0 or less leaves Blocks null, so AddBlock is valid only with an index
			// below a positive count.
			this.Blocks = qualityAssessmentForOcrBlockCount > 0 ? new Block[qualityAssessmentForOcrBlockCount] : null;
		}

		void AddBlock(int index, int blockType, int blockQuality, int left, int top, int right, int bottom)
		{
			this.Blocks[index] = new Block(blockType, new Rect(left, top, right, bottom), blockQuality);
		}
	}

	/**
	 * The declaration order sets the ordinals 0, 1 and 2 that the Status constructor indexes by.
	 */
	enum TCaptureState
	{
		CS_Idle,
		CS_Capture,
		CS_ResultReady
	}
}
