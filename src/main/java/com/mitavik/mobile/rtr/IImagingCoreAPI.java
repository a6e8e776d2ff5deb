/*
 * Declares an image-processing API. Images are loaded from a pixel buffer or a Bitmap; operations
 * are created from the API, configured through their public fields and applied to an image. Export
 * operations write to a given OutputStream and receive pages as Bitmaps. The API and images
 * redeclare AutoCloseable.close without checked exceptions, while export operations keep the
 * inherited signature.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface IImagingCoreAPI extends AutoCloseable
{
	Image loadImage(ByteBuffer imageBuffer, int offset, int width, int height);
	Image loadImage(Bitmap bitmap);

	IImagingCoreAPI.DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation();
	IImagingCoreAPI.CropOperation createCropOperation();
	IImagingCoreAPI.RotateOperation createRotateOperation();
	IImagingCoreAPI.QualityAssessmentForOcrOperation createQualityAssessmentForOcrOperation();
	IImagingCoreAPI.ExportToPngOperation createExportToPngOperation(OutputStream outputStream);
	IImagingCoreAPI.ExportToJpgOperation createExportToJpgOperation(OutputStream outputStream);
	IImagingCoreAPI.ExportToWebPOperation createExportToWebPOperation(OutputStream outputStream);
	IImagingCoreAPI.ExportToPdfOperation createExportToPdfOperation(OutputStream outputStream);

	/**
	 * Redeclaring close without a throws clause lets try-with-resources on the API compile without
	 * catching Exception.
	 */
	void close();

	ExtendedSettings getExtendedSettings();

	interface Image extends AutoCloseable
	{
		Bitmap toBitmap();

		void close();
	}

	interface ImageOperation
	{
		void apply(Image sourceImage);
	}

	/**
	 * These are abstract classes rather than interfaces so that their settings can be public
	 * fields, assigned before apply is called.
	 */
	abstract class DetectDocumentBoundaryOperation implements ImageOperation
	{
		public Rect AreaOfInterest;
		public float DocumentWidth;
		public float DocumentHeight;
		public Point[] DocumentBoundary;
	}

	abstract class CropOperation implements ImageOperation
	{
		public int Resolution;
		public Point[] DocumentBoundary;
		public float DocumentWidth;
		public float DocumentHeight;
	}

	abstract class RotateOperation implements ImageOperation
	{
		public int Angle;
	}

	abstract class QualityAssessmentForOcrOperation implements ImageOperation
	{
		public Point[] DocumentBoundary;
		public IImageCaptureService.QualityAssessmentForOcrBlock[] QualityAssessmentForOcrBlocks;
	}

	/**
	 * close is not redeclared here, so it still declares Exception, and try-with-resources on an
	 * export operation must handle it.
	 */
	interface ExportOperation extends AutoCloseable
	{
		void addPage(Bitmap image) throws IOException;

		/**
		 * Jpg is the only compression type, and ExportToPdfOperation is the one type here with a
		 * field for it.
		 */
		public enum CompressionType
		{
			Jpg
		}

		public enum Compression
		{
			Low,
			Normal,
			High,
			ExtraHigh
		}
	}

	abstract class ExportToPngOperation implements ExportOperation
	{
	}

	abstract class ExportToJpgOperation implements ExportOperation
	{
		public int Resolution;
		public ExportOperation.Compression Compression;
	}

	abstract class ExportToWebPOperation implements ExportOperation
	{
		public int Resolution;
		public ExportOperation.Compression Compression;
	}

	abstract class ExportToPdfOperation implements ExportOperation
	{
		public int PageWidth;
		public int PageHeight;
		public ExportOperation.CompressionType CompressionType;
		public ExportOperation.Compression Compression;

		public String PdfInfoTitle;
		public String PdfInfoSubject;
		public String PdfInfoKeywords;
		public String PdfInfoAuthor;
		public String PdfInfoCompany;
		public String PdfInfoCreator;
		public String PdfInfoProducer;
	}
	interface ExtendedSettings
	{
		/**
		 * The value is any Object; the accepted names and value types depend on the
		 * implementation.
		 */
		void setNamedProperty(String name,  Object value);
	}

}
