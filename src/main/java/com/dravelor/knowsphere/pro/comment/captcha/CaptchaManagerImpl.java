/*
 * Creates captchas, keeps each expected answer in an in-memory cache keyed by a random UUID, and
 * checks submitted answers against it. generate picks an arithmetic or alphanumeric challenge,
 * caches the answer, passes the id to the cookie resolver and renders the shown text as a PNG data
 * URI. verify removes the entry it reads, so each id can be checked once.
 */
package com.dravelor.knowsphere.pro.comment.captcha;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dravelor.knowsphere.pro.comment.CaptchaType;
import com.dravelor.knowsphere.pro.comment.CommentSettingConfigGetter;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
@Slf4j
@RequiredArgsConstructor
public class CaptchaManagerImpl implements CaptchaManager {

    /**
     * 55 characters: both alphabets and the digits, leaving out I, O, i, l, o, 0 and 1.
     */
    private static final String ALPHANUMERIC_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final int IMAGE_WIDTH = 150;
    private static final int IMAGE_HEIGHT = 50;
    private static final String DATA_URI_PREFIX = "data:image/png;base64,";

    private final CaptchaCookieResolver cookieResolver;

    /**
     * An answer lives one minute after generation; once it expires, or is evicted past 100 pending
     * entries, verify returns false for its id.
     */
    private final Cache<String, String> captchaCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .maximumSize(100)
            .build();

    @Override
    public Mono<Captcha> generate(ServerWebExchange exchange, CommentSettingConfigGetter.CaptchaConfig config) {
        // The callable runs on subscription, so nothing is cached, no cookie is set and no image
        // is drawn until the Mono is subscribed.
        return Mono.fromCallable(() -> {
            String id = UUID.randomUUID().toString();
            String[] codeAndDisplay = generateCode(config);
            String code = codeAndDisplay[0];
            String displayText = codeAndDisplay[1];

            captchaCache.put(id, code);
            cookieResolver.setCookie(exchange, id);

            String imageBase64 = renderImage(displayText);
            return new Captcha(id, code, imageBase64);
        });
    }

    @Override
    public Mono<Boolean> verify(String captchaId, String code, boolean ignoreCase) {
        return Mono.fromCallable(() -> {
            String cached = captchaCache.getIfPresent(captchaId);
            if (cached == null) {
                return false;
            }
            // The entry is removed before comparing, so a wrong answer also uses up the id and the
            // client needs a fresh captcha.
            captchaCache.invalidate(captchaId);
            // With ignoreCase, a cached "aB3k" accepts "AB3K"; a null code matches in neither
            // branch.
            return ignoreCase
                    ? cached.equalsIgnoreCase(code)
                    : cached.equals(code);
        });
    }

    @Override
    public Mono<Void> invalidate(String captchaId) {
        return Mono.fromRunnable(() -> captchaCache.invalidate(captchaId));
    }

    /**
     * Returns two elements: index 0 is the answer stored in the cache, index 1 the text drawn on
     * the image; any type but ARITHMETIC gets alphanumeric.
     */
    String[] generateCode(CommentSettingConfigGetter.CaptchaConfig config) {
        if (config.getType() == CaptchaType.ARITHMETIC) {
            return generateArithmetic(config.getArithmeticRange());
        } else {
            return generateAlphanumeric(config.getCaptchaLength());
        }
    }

    private String[] generateAlphanumeric(int length) {
        var random = ThreadLocalRandom.current();
        // A length of 0 yields an empty code; a negative length fails when the StringBuilder is
        // sized.
        var sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC_CHARS.charAt(random.nextInt(ALPHANUMERIC_CHARS.length())));
        }
        String code = sb.toString();
        // For alphanumeric, code and display are the same
        return new String[]{code, code};
    }

    private String[] generateArithmetic(int range) {
        var random = ThreadLocalRandom.current();
        // Both operands fall in 1..range inclusive; range must be at least 1, otherwise nextInt
        // throws IllegalArgumentException.
        int a = random.nextInt(1, range + 1);
        int b = random.nextInt(1, range + 1);

        // Ensure a >= b to avoid negative results
        if (a < b) {
            int temp = a;
            a = b;
            b = temp;
        }

        // Example: drawing a=3, b=7 swaps them to 7 and 3; subtraction shows "7 - 3 = ?" with
        // answer "4", addition "7 + 3 = ?" with "10". Answers therefore lie between 0 and 2 ×
        // range.
        boolean isAddition = random.nextBoolean();
        int result;
        String displayText;

        if (isAddition) {
            result = a + b;
            displayText = a + " + " + b + " = ?";
        } else {
            result = a - b;
            displayText = a + " - " + b + " = ?";
        }

        return new String[]{String.valueOf(result), displayText};
    }

    /**
     * Text wider than the fixed 150×50 canvas gives a negative x and is clipped on both sides.
     */
    String renderImage(String text) {
        var image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        var g2d = image.createGraphics();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Background
            g2d.setColor(new Color(240, 240, 240));
            g2d.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);

            // Interference lines
            var random = ThreadLocalRandom.current();
            // Line colours use channels 160..219, lighter than the dark grey (50, 50, 50) text.
            for (int i = 0; i < 5; i++) {
                g2d.setColor(new Color(
                        random.nextInt(160, 220),
                        random.nextInt(160, 220),
                        random.nextInt(160, 220)
                ));
                g2d.drawLine(
                        random.nextInt(IMAGE_WIDTH),
                        random.nextInt(IMAGE_HEIGHT),
                        random.nextInt(IMAGE_WIDTH),
                        random.nextInt(IMAGE_HEIGHT)
                );
            }

            // Text
            g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            g2d.setColor(new Color(50, 50, 50));
            var fm = g2d.getFontMetrics();
            int x = (IMAGE_WIDTH - fm.stringWidth(text)) / 2;
            // Centres the glyphs vertically: with, say, ascent 26 and descent 6, y = (50 + 26 − 6)
            // / 2 = 35.
            int y = (IMAGE_HEIGHT + fm.getAscent() - fm.getDescent()) / 2;
            g2d.drawString(text, x, y);
        } finally {
            g2d.dispose();
        }

        try (var baos = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", baos);
            // The result is a complete data URI usable directly as an image source; an encoding
            // failure becomes an IllegalStateException and thus an error of the generate Mono.
            return DATA_URI_PREFIX + Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to encode captcha image", e);
        }
    }
}
