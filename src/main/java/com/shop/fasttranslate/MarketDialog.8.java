package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketDialog implements AutoCloseable {
    private boolean closed;
    private int generation;
    private String page = "list";
    private String detailPostId = "";
    private int publishCredits = 3000;
    private final Map<String, String> confirmedStates = new HashMap<>();
    private final List<Dialog> children = new ArrayList<>();
    private MarketClient.Handle active;
    private MarketClient.Handle stateRequest;
    private boolean statePending;
    private int stateSequence;
    private final Activity host;
    private final MarketClient client;
    private final boolean russian;

    /**
     * The publish credit amount is placed between the two localized halves, 3000 unless changed.
     */
    private String reviewFeeNotice() {
        return t(
            "\u5ba1\u6838\u672a\u901a\u8fc7\u6216\u53d6\u6d88\u4e0d\u4f1a\u6263\u9664",
            "\u041f\u0440\u0438 \u043e\u0442\u043a\u0430\u0437\u0435 \u0432 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u0438\u043b\u0438 \u043e\u0442\u043c\u0435\u043d\u0435 "
        )
            + publishCredits
            + t(
                "\u70b9\u53d1\u5e03\u989d\u5ea6\u3002\u4fee\u6539\u540e\u4ecd\u9700\u91cd\u65b0\u5ba1\u6838\u5e76\u7531\u4f60\u786e\u8ba4\u53d1\u5e03\u3002",
                " \u0431\u0430\u043b\u043b\u043e\u0432 \u0437\u0430 \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044e \u043d\u0435 \u0441\u043f\u0438\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f. \u041f\u043e\u0441\u043b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 \u043d\u0443\u0436\u043d\u044b \u043d\u043e\u0432\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0438 \u0432\u0430\u0448\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435."
            );
    }

    /**
     * Only indexes 0 to 2 are used, each listed once, in ascending order and shown 1-based.
     * Entries that are not integers read as -1 and are skipped. For example, [2, 0, 2, 5] gives
     * "1, 3". With no matches, the plain word for photo is returned.
     */
    private String reviewImages(JSONObject review) {
        JSONArray raw = review == null
            ? null
            : review.optJSONArray("imageIndexes");
        List<String> numbers = new ArrayList<>();
        if (raw != null) {
            for (int index = 0; index < 3; index += 1) {
                for (int at = 0; at < raw.length(); at += 1) {
                    if (raw.optInt(at, -1) == index) {
                        numbers.add(String.valueOf(index + 1));
                        break;
                    }
                }
            }
        }
        if (numbers.isEmpty()) return t("\u7167\u7247", "\u0424\u043e\u0442\u043e");
        return russian
            ? "\u0424\u043e\u0442\u043e " + TextUtils.join(", ", numbers)
            : "\u7b2c" + TextUtils.join("\u3001", numbers) + "\u5f20\u7167\u7247";
    }

    /**
     * A null or unknown code falls through to the generic rejection text. Only the image-contacts
     * case appends the advice and the fee notice.
     */
    private String reviewReason(String code) {
        if ("CONTACT_REQUIRED".equals(code)) {
            return t(
                "\u8bf7\u6838\u5bf9\u6b63\u6587\u540e\u91cd\u65b0\u6574\u7406\uff1b\u6ca1\u6709\u8054\u7cfb\u65b9\u5f0f\u4e5f\u53ef\u5728\u901a\u8fc7\u5ba1\u6838\u540e\u786e\u8ba4\u53d1\u5e03\u3002\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0438 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u044c\u0442\u0435 \u0435\u0433\u043e \u0437\u0430\u043d\u043e\u0432\u043e. \u041f\u043e\u0441\u043b\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044e \u0431\u0435\u0437 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        if ("CONTACTS_IN_IMAGE".equals(code)) {
            return t(
                "AI\u8bc6\u522b\u5230\u7167\u7247\u7591\u4f3c\u542b\u8054\u7cfb\u65b9\u5f0f\u6216\u4e8c\u7ef4\u7801\u3002",
                "\u0418\u0418 \u043f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u043b \u043d\u0430\u043b\u0438\u0447\u0438\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432 \u0438\u043b\u0438 QR-\u043a\u043e\u0434\u0430 \u043d\u0430 \u0444\u043e\u0442\u043e. "
            ) + reviewAdvice("CONTACT_INFO", true) + reviewFeeNotice();
        }
        if ("CONTACTS_UNCERTAIN".equals(code)) {
            return t(
                "\u8054\u7cfb\u65b9\u5f0f\u6682\u672a\u786e\u8ba4\uff0c\u8bf7\u5728\u6b63\u6587\u5199\u6e05\u695a\uff0c\u6216\u8c03\u6574\u6587\u5b57\u540e\u91cd\u8bd5\u3002\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b. \u0423\u0442\u043e\u0447\u043d\u0438\u0442\u0435 \u0438\u0445 \u0432 \u0442\u0435\u043a\u0441\u0442\u0435 \u0438\u043b\u0438 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        if ("AI_UNAVAILABLE".equals(code)) {
            return t(
                "AI\u5ba1\u6838\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0418\u0418 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u0437\u0436\u0435. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        if ("UNCERTAIN".equals(code)) {
            return t(
                "\u5185\u5bb9\u8fd8\u9700\u5ba1\u6838\uff0c\u6682\u4e0d\u80fd\u53d1\u5e03\u3002\u8bf7\u8865\u5145\u660e\u786e\u7684\u4fe1\u606f\u540e\u91cd\u8bd5\uff0c\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041d\u0443\u0436\u043d\u0430 \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430. \u0423\u0442\u043e\u0447\u043d\u0438\u0442\u0435 \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        return t(
            "\u5185\u5bb9\u6682\u672a\u901a\u8fc7\u5ba1\u6838\uff0c\u672a\u6263\u53d1\u5e03\u8d39\u3002\u8bf7\u8865\u5145\u6216\u8c03\u6574\u5185\u5bb9\u4e0e\u8054\u7cfb\u65b9\u5f0f\u3002",
            "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430. \u041f\u043b\u0430\u0442\u0430 \u0437\u0430 \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044e \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430. \u0423\u0442\u043e\u0447\u043d\u0438\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0438 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b."
        );
    }

    /**
     * Only "closed" and "deleted" are sent, and only for ids of 1 to 100 letters, digits,
     * underscores or hyphens, because the id is pasted straight into the request path. Anything
     * else, or a call after closing, is ignored without any notice.
     */
    private void changeState(String id, String state) {
        if (
            closed
                || id == null
                || !id.matches("[A-Za-z0-9_-]{1,100}")
                || (!"closed".equals(state) && !"deleted".equals(state))
        ) return;
        // Only one state change may be in flight at a time. A second tap while one is pending only
        // shows a wait notice.
        if (statePending) {
            notice(
                t(
                    "\u6b63\u5728\u4fdd\u5b58\u72b6\u6001\uff0c\u8bf7\u7a0d\u5019",
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u0441\u0442\u0430\u0442\u0443\u0441. \u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435."
                )
            );
            return;
        }
        // A state change takes over from whatever request was active and bumps generation.
        if (active != null) active.cancel();
        active = null;
        generation += 1;
        statePending = true;
        // Each state operation gets its own sequence number. ownsState accepts a reply only while
        // that number is current and still pending, so late replies from an earlier operation are
        // dropped.
        final int operationGeneration = stateSequence + 1;
        stateSequence = operationGeneration;
        notice(
            t(
                "\u6b63\u5728\u4fdd\u5b58\u72b6\u6001\u2026",
                "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u0441\u0442\u0430\u0442\u0443\u0441\u2026"
            )
        );
        MarketClient.Handle request = client.request(
            "POST",
            "/v1/market/posts/" + id + "/state",
            json("state", state),
            new MarketClient.Reply() {
                // A success reply that does not echo the expected post, state and owner flag is
                // not trusted. The post is re-read instead.
                @Override public void ready(JSONObject data) {
                    if (!ownsState(operationGeneration)) return;
                    if (confirmedState(data, id, state)) {
                        stateConfirmed(operationGeneration, id, state);
                    } else {
                        verifyState(operationGeneration, id, state);
                    }
                }
                // Auth and permission errors are final. Any other failure may still have applied
                // on the server, so the post is read back before reporting.
                @Override public void failed(String errorCode) {
                    if (!ownsState(operationGeneration)) return;
                    if (stateAuthFailure(errorCode)) {
                        stateUnconfirmed(operationGeneration, errorCode);
                    } else {
                        verifyState(operationGeneration, id, state);
                    }
                }
            }
        );
        // The reply may already have arrived during request(), ending the operation. In that case
        // the returned handle is cancelled rather than kept.
        if (ownsState(operationGeneration)) {
            stateRequest = request;
        } else {
            request.cancel();
        }
    }

    /**
     * Both checks are needed. The sequence alone would still match after the operation settled,
     * because statePending is cleared but the sequence is not.
     */
    private boolean ownsState(int operationGeneration) {
        return statePending && stateSequence == operationGeneration;
    }

    /**
     * Confirmation needs the same id, the requested state and owner set to Boolean true. A string
     * "true" or a missing flag does not count.
     */
    private static boolean confirmedState(JSONObject data, String id, String state) {
        JSONObject post = data == null ? null : data.optJSONObject("post");
        return post != null && id.equals(post.opt("id"))
            && state.equals(post.opt("state"))
            && Boolean.TRUE.equals(post.opt("owner"));
    }

    private static boolean stateAuthFailure(String errorCode) {
        return "ACCOUNT_UNAUTHORIZED".equals(errorCode)
            || "ACCOUNT_REAUTH_REQUIRED".equals(errorCode)
            || "ACCOUNT_DELETED".equals(errorCode)
            || "ACCOUNT_PENDING_DELETION".equals(errorCode)
            || "MARKET_FORBIDDEN".equals(errorCode)
            || "MARKET_HTTP_401".equals(errorCode)
            || "MARKET_HTTP_403".equals(errorCode);
    }

    /**
     * Read-back after an unclear reply. Once the dialog is closed, no request is sent and the
     * change is reported as unconfirmed.
     */
    private void verifyState(int operationGeneration, String id, String state) {
        if (!ownsState(operationGeneration)) return;
        if (closed) {
            stateUnconfirmed(operationGeneration, "MARKET_STATE_UNCONFIRMED");
            return;
        }
        MarketClient.Handle request = client.request(
            "GET",
            "/v1/market/posts/" + id,
            null,
            new MarketClient.Reply() {
                @Override public void ready(JSONObject data) {
                    if (!ownsState(operationGeneration)) return;
                    if (confirmedState(data, id, state)) {
                        stateConfirmed(operationGeneration, id, state);
                    } else {
                        stateUnconfirmed(operationGeneration, "MARKET_STATE_UNCONFIRMED");
                    }
                }
                // No ownership check is made here because stateUnconfirmed does it first.
                @Override public void failed(String errorCode) {
                    stateUnconfirmed(operationGeneration, errorCode);
                }
            }
        );
        if (ownsState(operationGeneration)) {
            stateRequest = request;
        } else {
            request.cancel();
        }
    }

    /**
     * The confirmed state is recorded before the closed check, so it is kept even when the dialog
     * is already gone. The client is closed here if the dialog was closed while this request was
     * pending.
     */
    private void stateConfirmed(int operationGeneration, String id, String state) {
        if (!ownsState(operationGeneration)) return;
        statePending = false;
        stateRequest = null;
        confirmedStates.put(id, state);
        if (closed) {
            client.close();
            return;
        }
        if (active != null) active.cancel();
        active = null;
        generation += 1;
        String zh = "closed".equals(state)
            ? "\u5df2\u89e3\u51b3\uff0c\u5df2\u4ece\u516c\u5f00\u5217\u8868\u79fb\u9664"
            : "\u5e16\u5b50\u5df2\u5220\u9664";
        String ru = "closed".equals(state)
            ? "\u0420\u0435\u0448\u0435\u043d\u043e. \u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043a\u0440\u044b\u0442\u043e \u0438\u0437 \u043e\u0431\u0449\u0435\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430"
            : "\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e";
        notice(t(zh, ru));
        // On the list, results are reloaded. On the detail page of this same post, the view goes
        // back to the list. Other pages are left as they are.
        if ("list".equals(page)) {
            runSearch(true);
        } else if ("detail".equals(page) && id.equals(detailPostId)) {
            showList();
        }
    }

    /**
     * Auth failures go to the error display. Every other outcome only asks the user to retry.
     */
    private void stateUnconfirmed(int operationGeneration, String errorCode) {
        if (!ownsState(operationGeneration)) return;
        statePending = false;
        stateRequest = null;
        if (closed) {
            client.close();
            return;
        }
        if (stateAuthFailure(errorCode)) {
            error(errorCode);
            return;
        }
        notice(
            t(
                "\u72b6\u6001\u6682\u672a\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5",
                "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435."
            )
        );
    }

    /**
     * The reason codes and both label arrays are matched by index and must stay the same length
     * and order.
     */
    private void report(String id) {
        final LinearLayout root = column();
        root.setPadding(dp(20), dp(12), dp(20), dp(18));
        final Dialog dialog = PreviewDialogStyle.create(host, root);
        children.add(dialog);
        root.addView(PreviewDialogStyle.header(host, t(
            "\u4e3e\u62a5\u539f\u56e0",
            "\u041f\u0440\u0438\u0447\u0438\u043d\u0430 \u0436\u0430\u043b\u043e\u0431\u044b"
        ), dialog::dismiss));
        String[] codes = {"spam", "fraud", "unsafe", "other"};
        String[] zh = {
            "\u5783\u573e\u5e7f\u544a",
            "\u6d89\u5acc\u8bc8\u9a97",
            "\u5371\u9669\u6216\u8fdd\u89c4\u5185\u5bb9",
            "\u5176\u4ed6",
        };
        String[] ru = {
            "\u0421\u043f\u0430\u043c",
            "\u041c\u043e\u0448\u0435\u043d\u043d\u0438\u0447\u0435\u0441\u0442\u0432\u043e",
            "\u041e\u043f\u0430\u0441\u043d\u044b\u0439 \u043a\u043e\u043d\u0442\u0435\u043d\u0442",
            "\u0414\u0440\u0443\u0433\u043e\u0435",
        };
        for (int i = 0; i < codes.length; i += 1) {
            final String code = codes[i];
            Button button = button(
                russian ? ru[i] : zh[i],
                false
            );
            root.addView(button, spaced(8));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                // The generation is read at click time, not when the dialog was built.
                final int owner = generation;
                active = client.request(
                    "POST",
                    "/v1/market/posts/" + id + "/report",
                    json("reason", code),
                    new MarketClient.Reply() {
                        @Override public void failed(String errorCode) {
                            if (current(owner)) {
                                active = null;
                                error(errorCode);
                            }
                        }
                        @Override public void ready(JSONObject data) {
                            if (current(owner)) {
                                active = null;
                                notice(t(
                                    "\u4e3e\u62a5\u5df2\u63d0\u4ea4",
                                    "\u0416\u0430\u043b\u043e\u0431\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0430"
                                ));
                                showList();
                            }
                        }
                    }
                );
            });
        }
        // Dialogs stay in children until dismissed, so they can be found while open.
        dialog.setOnDismissListener(d -> children.remove(dialog));
        PreviewDialogStyle.show(dialog);
    }

    /**
     * message must not be null. An empty message leaves out the body text.
     */
    private void confirm(
        String title,
        String message,
        String action,
        Runnable run
    ) {
        LinearLayout root = column();
        root.setPadding(dp(20), dp(18), dp(20), dp(18));
        Dialog dialog = PreviewDialogStyle.create(host, root);
        children.add(dialog);
        root.addView(label(title, 18, true));
        if (!message.isEmpty()) muted(root, message, 12);
        LinearLayout row = row();
        Button cancel = button(
            t(
                "\u53d6\u6d88",
                "\u041e\u0442\u043c\u0435\u043d\u0430"
            ),
            false
        );
        Button confirm = button(action, true);
        // Width 0, WRAP_CONTENT height and weight 1 give both buttons equal halves of the row.
        row.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams primary =
            new LinearLayout.LayoutParams(0, -2, 1);
        primary.leftMargin = dp(10);
        row.addView(confirm, primary);
        root.addView(row, spaced(18));
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog can still be tapped after this object was closed, so run is skipped then.
            if (!closed) run.run();
        });
        dialog.setOnDismissListener(d -> children.remove(dialog));
        PreviewDialogStyle.show(dialog);
    }

    private ImageView thumbnail() {
        ImageView view = new ImageView(host);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackground(PreviewDialogStyle.round(
            host,
            0xffefefef,
            13
        ));
        // Clipping to the outline keeps the image inside the rounded background corners.
        view.setClipToOutline(true);
        view.setContentDescription(t(
            "\u5e16\u5b50\u7167\u7247\uff0c\u70b9\u51fb\u653e\u5927",
            "\u0424\u043e\u0442\u043e \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u044f. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0434\u043b\u044f \u0443\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u0438\u044f."
        ));
        return view;
    }
}
