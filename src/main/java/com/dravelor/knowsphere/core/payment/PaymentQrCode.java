/*
 * Renders a payment scan string as a PNG QR code and returns it as a data URL. ZXing encodes the
 * text into a bit matrix, each module is painted into a one-bit image, ImageIO writes PNG bytes to
 * memory, and Base64 turns them into the URL. The class holds no state and cannot be instantiated.
 */
package com.dravelor.knowsphere.core.payment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 支付二维码图片生成工具。
 *
 * <p>把扫码支付内容（如支付宝 qr_code、微信 code_url）渲染为 PNG 二维码，
 * 以 {@code data:image/png;base64,...} 形式返回，前端可直接作为图片地址使用。</p>
 */
public final class PaymentQrCode {

	/**
	 * The front end can place the returned string straight into an image src.
	 */
	private static final String DATA_URL_PREFIX = "data:image/png;base64,";

	/**
	 * Edge length of the rendered image in pixels.
	 */
	private static final int SIZE = 300;

	/**
	 * Opaque ARGB black and white; setRGB maps them onto the two colours of the binary image.
	 */
	private static final int BLACK = 0xFF000000;
	private static final int WHITE = 0xFFFFFFFF;

	private PaymentQrCode() {
	}

	/**
	 * 生成二维码图片。
	 *
	 * @param content 二维码内容
	 * @return PNG 图片的 data URL
	 * @throws IllegalArgumentException 内容为空，或内容过长无法编码为二维码
	 */
	public static String image(String content) {
		// Blank content has nothing to scan, so it is refused rather than rendered.
		if (content == null || content.isBlank()) {
			// Empty or whitespace-only content is refused before any encoding is attempted.
			throw new IllegalArgumentException("二维码内容不能为空");
		}
		BitMatrix matrix;
		try {
			// UTF-8 lets non-ASCII content encode correctly, level M sets medium error correction,
			// and a margin of 1 keeps the quiet zone narrow. 300 is a requested size, and ZXing
			// scales the modules to fit it.
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, Map.of(
					EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name(),
					EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
					EncodeHintType.MARGIN, 1));
		} catch (WriterException e) {
			// Content too long for any QR version ends up here and becomes an
			// IllegalArgumentException, keeping the original cause.
			throw new IllegalArgumentException("二维码内容无法编码: " + e.getMessage(), e);
		}

		// The actual dimensions are read back because the writer returns a larger matrix when the
		// code needs more pixels than SIZE allows.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// One bit per pixel keeps the PNG small.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false when no writer is registered for the format, which is
			// distinct from an I/O failure.
			if (!ImageIO.write(image, "png", out)) {
				throw new IllegalStateException("没有可用的 PNG 图片编码器");
			}
		} catch (IOException e) {
			throw new UncheckedIOException("二维码图片生成失败", e);
		}
		return DATA_URL_PREFIX + Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
