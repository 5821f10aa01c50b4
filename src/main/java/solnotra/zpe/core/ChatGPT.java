package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Client for an OpenAI-compatible chat-completions service, configured by the CHATGPT_URL,
 * CHATGPT_KEY and CHATGPT_MODEL settings.
 */
public class ChatGPT {

    private final String url;
    private final String key;
    private final String model;

    /**
     * Creates a client for the given service.
     *
     * @param url   the chat-completions URL
     * @param key   the API key, sent as a bearer token
     * @param model the model name
     * @throws IllegalStateException if any of the three is missing or blank
     */
    public ChatGPT(String url, String key, String model) {
        requireSetting("CHATGPT_URL", url);
        requireSetting("CHATGPT_KEY", key);
        requireSetting("CHATGPT_MODEL", model);
        // Values are trimmed only after the blank checks, so a value padded with spaces is still
        // accepted.
        this.url = url.trim();
        this.key = key.trim();
        this.model = model.trim();
    }

    private static void requireSetting(String name, String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("ChatGPT is not configured: " + name + " is not set.");
        }
    }

    /**
     * Returns a client built from the current settings.
     *
     * @return the client
     * @throws IllegalStateException if the URL, key or model is not configured
     */
    public static ChatGPT getInstance() {
        // A new client is built on every call, so changed settings take effect at once. Nothing is
        // cached, and a missing setting fails here rather than at send time.
        return new ChatGPT(ZPEInstance.getChatGPTURL(), ZPEInstance.getChatGPTKey(), ZPEInstance.getChatGPTModel());
    }

    /**
     * Sends one user message to the service.
     *
     * @param message the prompt
     * @return the raw JSON reply
     * @throws IOException if the request fails or nothing comes back
     */
    public String sendMessage(String message) throws IOException {
        ZPEMap userMessage = new ZPEMap();
        userMessage.put(new ZPEString("role"), new ZPEString("user"));
        userMessage.put(new ZPEString("content"), new ZPEString(message));

        ZPEList messages = new ZPEList();
        messages.add(userMessage);

        ZPEMap request = new ZPEMap();
        request.put(new ZPEString("model"), new ZPEString(model));
        request.put(new ZPEString("messages"), messages);

        // For the message "hi" with model m the body is {"model": "m", "messages": [{"role":
        // "user", "content": "hi"}]}.
        String body = new ZenithJSONParser().jsonEncode(request);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + key);

        String reply;
        try {
            reply = HelperFunctions.makePOSTRequest(url, body, headers);
        } catch (UncheckedIOException e) {
            // The I/O failure wrapped in UncheckedIOException is rethrown as the checked
            // IOException this method declares.
            throw e.getCause();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the request is reported as an unusable URL and
            // keeps the original as its cause.
            throw new IOException("CHATGPT_URL is not a valid URL: " + url, e);
        }
        // An empty body counts as a failure, the same as no reply.
        if (reply == null || reply.isEmpty()) {
            throw new IOException("No reply from " + url);
        }
        return reply;
    }

    /**
     * Extracts the answer text (choices[0].message.content) from a chat-completions reply.
     *
     * @param result the raw JSON reply
     * @return the answer text
     * @throws MalformedJSONException if the reply is not JSON of that shape, or is an error reply
     */
    public static String parseResultsToMessage(String result) throws MalformedJSONException {
        if (result == null) {
            throw new MalformedJSONException("No reply to parse.");
        }
        ZPEType root = new ZenithJSONParser().jsonDecode(result, false);
        if (!(root instanceof ZPEMap)) {
            throw new MalformedJSONException("The reply is not a JSON object.");
        }
        ZPEMap reply = (ZPEMap) root;

        // The error object is checked before choices, so a service error gives its own message
        // rather than "no choices". An error without a message falls through to the choices check.
        ZPEType error = reply.get(new ZPEString("error"));
        if (error instanceof ZPEMap && ((ZPEMap) error).get(new ZPEString("message")) != null) {
            throw new MalformedJSONException("The service returned an error: " + ((ZPEMap) error).get(new ZPEString("message")));
        }

        ZPEType choices = reply.get(new ZPEString("choices"));
        if (!(choices instanceof ZPEList) || ((ZPEList) choices).size() == 0) {
            throw new MalformedJSONException("The reply has no choices.");
        }
        // Only the first choice is read; any others are ignored.
        ZPEType first = ((ZPEList) choices).iterator().next();
        if (!(first instanceof ZPEMap)) {
            throw new MalformedJSONException("The first choice is not an object.");
        }
        ZPEType message = ((ZPEMap) first).get(new ZPEString("message"));
        if (!(message instanceof ZPEMap)) {
            throw new MalformedJSONException("The first choice has no message.");
        }
        ZPEType content = ((ZPEMap) message).get(new ZPEString("content"));
        // Content that is not a string, including null, is rejected rather than returned as text.
        if (!(content instanceof ZPEString)) {
            throw new MalformedJSONException("The message has no text content.");
        }
        return content.toString();
    }
}
