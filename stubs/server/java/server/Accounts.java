/*
 * Part of the backend stand-in (see BackendServer): accounts. Password grant tokens, token
 * revoke, FB/VK account exchange, captcha challenges, registration, the own profile, password
 * change and recovery, and notification token registration. Passwords are kept as the MD5 hex
 * the app sends.
 */
package server;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import server.BackendServer.ApiError;
import server.Store.User;

/**
 * Answers the account calls against the Store it shares with the other handlers. Each handler
 * reads the call's form, JSON body or query, checks it, and either throws ApiError with a status
 * and message or returns the object to send, or null for an empty reply. A captcha made by
 * challenge is kept by its uuid and is removed only by a register call that passes every check;
 * expired captchas are dropped each time a new one is made. The temporary password from
 * recoverPassword works like the real one for sign-in and password change, and a password change
 * clears it.
 */
final class Accounts {

    private static final long CHALLENGE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final String CAPTCHA_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final Pattern MD5_HEX = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Store mStore;

    Accounts(Store store) {
        mStore = store;
    }

    Object accessToken(Call call) {
        Map<String, String> form = call.form();
        String secret = mStore.mClients.get(form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            throw new ApiError(401, "Unknown application");
        }
        if (!"password".equals(form.get("grant_type"))) {
            throw new ApiError(400, "Unsupported grant type");
        }
        User user = mStore.userByEmail(form.get("username"));
        String password = form.get("password");
        if (user == null || password == null
                || !(password.equalsIgnoreCase(user.pwdMd5) || password.equalsIgnoreCase(user.tempMd5))) {
            throw new ApiError(400, "Wrong e-mail or password");
        }
        return mStore.issueToken(user);
    }

    Object revokeToken(Call call) {
        mStore.caller(call);
        mStore.mTokens.remove(call.header("Authorization").substring(7).trim());
        return null;
    }

    /**
     * Trusts the FB/VK token (the providers can't be asked here): finds the linked account, else
     * links the user with that e-mail, else creates one.
     */
    Object extAccount(Call call) {
        JsonObject body = call.json();
        String type = Store.str(body, "token_type");
        String insurance = Store.str(body, "insurance");
        String email = Store.str(body, "email");
        if (!("fb".equals(type) || "vk".equals(type)) || isEmpty(insurance) || isEmpty(Store.str(body, "token"))) {
            throw new ApiError(400, "The social account could not be read");
        }
        String key = type + ":" + insurance;
        Long userId = mStore.mExtAccounts.get(key);
        User user = userId != null ? mStore.mUsers.get(userId) : mStore.userByEmail(email);
        if (user == null) {
            if (isEmpty(email) || !EMAIL.matcher(email.trim()).matches()) {
                throw new ApiError(400, "Allow access to your e-mail to sign in");
            }
            user = mStore.addUser(email, null);
        }
        mStore.mExtAccounts.put(key, user.id);
        JsonObject result = new JsonObject();
        result.add("token", mStore.issueToken(user));
        result.add("user", Store.GSON.toJsonTree(user));
        return result;
    }

    Object challenge(Call call) throws IOException {
        long now = System.currentTimeMillis();
        mStore.mChallenges.values().removeIf(old -> now - old.createdAt > CHALLENGE_LIFETIME_MS);
        Store.Challenge challenge = new Store.Challenge();
        challenge.answer = Store.random(CAPTCHA_ALPHABET, 5);
        challenge.createdAt = now;
        String uuid = UUID.randomUUID().toString();
        mStore.mChallenges.put(uuid, challenge);

        JsonObject result = new JsonObject();
        result.addProperty("uuid", uuid);
        result.addProperty("data_url", "data:image/png;base64," + Base64.getEncoder().encodeToString(captcha(challenge.answer)));
        return result;
    }

    Object register(Call call) {
        JsonObject body = call.json();
        JsonObject challengeBody = body.has("challenge") ? body.getAsJsonObject("challenge") : new JsonObject();
        Store.Challenge challenge = mStore.mChallenges.get(Store.str(challengeBody, "uuid"));
        if (challenge == null || System.currentTimeMillis() - challenge.createdAt > CHALLENGE_LIFETIME_MS) {
            throw new ApiError(400, "The picture has expired, please load a new one");
        }
        String answer = Store.str(challengeBody, "answer");
        if (answer == null || !answer.trim().equalsIgnoreCase(challenge.answer)) {
            throw new ApiError(400, "The text from the picture does not match");
        }
        String email = Store.str(body, "email");
        String pwdMd5 = Store.str(body, "pwd_md5");
        if (email == null || !EMAIL.matcher(email.trim()).matches() || pwdMd5 == null || !MD5_HEX.matcher(pwdMd5).matches()) {
            throw new ApiError(400, "Enter a valid e-mail and password");
        }
        if (mStore.userByEmail(email) != null) {
            throw new ApiError(409, "This e-mail is already registered");
        }
        mStore.mChallenges.remove(Store.str(challengeBody, "uuid"));
        return mStore.addUser(email, pwdMd5.toLowerCase());
    }

    Object self(Call call) {
        return mStore.caller(call);
    }

    Object changePassword(Call call) {
        User user = mStore.caller(call);
        JsonObject body = call.json();
        String outdated = Store.str(body, "outdated_md5");
        String renewed = Store.str(body, "renewed_md5");
        if (outdated == null || !(outdated.equalsIgnoreCase(user.pwdMd5) || outdated.equalsIgnoreCase(user.tempMd5))) {
            throw new ApiError(400, "The current password is wrong");
        }
        if (renewed == null || !MD5_HEX.matcher(renewed).matches()) {
            throw new ApiError(400, "Enter a new password");
        }
        user.pwdMd5 = renewed.toLowerCase();
        user.tempMd5 = null;
        return user;
    }

    /**
     * Makes a temporary password and "mails" it: the outbox is this server's log.
     */
    Object recoverPassword(Call call) {
        User user = mStore.userByEmail(call.query("email"));
        if (user == null) {
            throw new ApiError(404, "No account uses this e-mail");
        }
        String temporary = Store.random(CAPTCHA_ALPHABET.toLowerCase(), 8);
        user.tempMd5 = Store.md5Hex(temporary);
        System.out.println("outbox: to " + user.email + ": your temporary password is " + temporary);
        return null;
    }

    Object notifyToken(Call call) {
        User user = mStore.caller(call);
        JsonObject body = call.json();
        String token = Store.str(body, "token");
        if (isEmpty(token) || !"gcm".equals(Store.str(body, "token_type"))) {
            throw new ApiError(400, "No notification token");
        }
        mStore.mNotifyTokens.put(token, user.id);
        return null;
    }

    private static byte[] captcha(String text) throws IOException {
        Random random = new Random();
        BufferedImage image = new BufferedImage(160, 56, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2));
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 6; i++) {
            g.drawLine(random.nextInt(160), random.nextInt(56), random.nextInt(160), random.nextInt(56));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(160)));
            g.drawString(String.valueOf(text.charAt(i)), 12 + i * 28, 38 + random.nextInt(9) - 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
