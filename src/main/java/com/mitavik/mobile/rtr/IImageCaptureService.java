/*
 * Declares the frame-capture service. For each processed frame, the callback's onFrameProcessed
 * receives a Status with motion, relative quality, document boundary and OCR blocks, together with
 * a Result that holds the captured image and its boundary, or null when no image is ready.
 * setDocumentSize provides the expected document dimensions, and those dimensions are copied into
 * each Result.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface IImageCaptureService extends IRecognitionService
{
	final class Result
	{
		public final ByteBuffer ImageBuffer;
		public final int ImageWidth;
		public final int ImageHeight;

		public final Point[] DocumentBoundary;
		public final float DocumentWidth;
		public final float DocumentHeight;
		public final QualityAssessmentForOcrBlock[] qualityAssessmentForOcrBlocks;

		/**
		 * Package-private, so only this package creates results; the buffer and arrays are stored
		 * as passed, without copying.
		 */
		Result(ByteBuffer imageBuffer, int imageWidth, int imageHeight, Point[] documentBoundary, float documentWidth, float documentHeight, QualityAssessmentForOcrBlock[] qualityAssessmentForOcrBlocks)
		{
			this.ImageBuffer = imageBuffer;
			this.ImageWidth = imageWidth;
			this.ImageHeight = imageHeight;

			this.DocumentBoundary = documentBoundary;
			this.DocumentWidth = documentWidth;
			this.DocumentHeight = documentHeight;
			this.qualityAssessmentForOcrBlocks = qualityAssessmentForOcrBlocks;
		}
	}

	final class Status
	{
		public final Point MotionVector;
		public final int FrameRelativeQuality;
		public final Point[] DocumentBoundary;
		public final QualityAssessmentForOcrBlock[] QualityAssessmentForOcrBlocks;

		Status(Point motionVector, int frameRelativeQuality, Point[] documentBoundary, QualityAssessmentForOcrBlock[] qualityAssessmentForOcrBlocks)
		{
			this.MotionVector = motionVector;
			this.FrameRelativeQuality = frameRelativeQuality;
			this.DocumentBoundary = documentBoundary;
			this.QualityAssessmentForOcrBlocks = qualityAssessmentForOcrBlocks;
		}
	}

	/**
	 * Tag is a mutable field on the enum constant itself, so a value written to it is seen by
	 * every holder of that constant.
	 */
	enum QualityAssessmentForOcrBlockType
	{
		Text,
		Unknown;
		public int Tag;
	}

	final class QualityAssessmentForOcrBlock
	{
		public final QualityAssessmentForOcrBlockType Type;
		/**
		 * For Unknown blocks, ImageCaptureService stores the raw native block type here instead of
		 * a quality.
		 */
		public final int Quality;
		public final Rect Rect;

		QualityAssessmentForOcrBlock(QualityAssessmentForOcrBlockType blockType, int quality, Rect rect)
		{
			this.Type = blockType;
			this.Quality = quality;
			this.Rect = rect;
		}
	}

	interface ExtendedSettings extends IRecognitionService.ExtendedSettings
	{
	}

	public interface Callback extends IRecognitionService.Callback
	{
		void onFrameProcessed(IImageCaptureService.Status status, IImageCaptureService.Result result);
	}

	/**
	 * ImageCaptureService accepts zero or positive sizes and uses them only when both are
	 * positive.
	 */
	public void setDocumentSize(float documentWidth, float documentHeight);
	public IImageCaptureService.ExtendedSettings getExtendedSettings();
}
