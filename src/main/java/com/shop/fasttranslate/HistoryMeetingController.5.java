package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the history dialog: the session list, session detail pages and background title
 * generation. Async callbacks check the closed flag so they do nothing after closing.
 */
public final class HistoryMeetingController implements AutoCloseable {
  private final Activity host;
  private final ConversationHistoryStore store;
  private final ConversationResearchPanel research;

  private PaidAccess paidAccess = () -> true;
  private TranslationMediaClient media;
  private final LinkedHashMap<String, View> mediaRows = new LinkedHashMap<>();
  private final LinkedHashMap<String, ImageButton> photoButtons = new LinkedHashMap<>();
  private final LinkedHashMap<String, ImageButton> markerButtons = new LinkedHashMap<>();

  private Dialog dialog;
  private TextView heading;
  private Button back;
  private LinearLayout content;
  private boolean closed;
  private AssistantChatClient titleClient;
  private final ArrayDeque<ConversationHistoryStore.SessionSummary>
      titleQueue = new ArrayDeque<>();
  private final HashSet<String> titleAttempts = new HashSet<>();
  private final LinkedHashMap<String, Long> titleRetryAt = new LinkedHashMap<>();
  private final LinkedHashMap<String, TextView> titleViews = new LinkedHashMap<>();
  private String uiLanguage = "ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "zh";
  private int titleBudget;
  private boolean titleBusy;
  private int titleGeneration;
  private AssistantChatClient.Handle titleRequest;
  private long pageGeneration;
  private String visibleId = "";
  private String generatingId = "";
  private boolean preparingSummary;
  private int visibleOffset;
  /**
   * Queued rows never got a request, so their id:sourceRevision attempt keys are removed too. This
   * lets the same rows be queued again later.
   */
  private void clearTitleQueue() {
    for (ConversationHistoryStore.SessionSummary item : titleQueue) {
      titleAttempts.remove(item.id + ":" + item.sourceRevision);
    }
    titleQueue.clear();
  }

  /**
   * A saved title is shown through recordTitle only. A restored row without one gets a generic
   * label. Any other row gets its start date in front, e.g. "<date> · <title>".
   */
  private String historyTitle(ConversationHistoryStore.SessionSummary item) {
    String shared = item.displayTitle(uiLanguage);
    if (item.hasSavedTitle(uiLanguage)) return recordTitle(shared, russianUi());
    if ("restored".equals(item.status)) {
      return shared.isEmpty() ? ui("对话记录", "Разговор") : shared;
    }
    String stamp = date(item.startedAt);
    return shared.isEmpty()
        ? ui("对话 · ", "Разговор · ") + stamp
        : stamp + " · " + shared;
  }

  /**
   * Clears the attempt key so the row can be queued again, and sets its earliest retry to 90 000
   * ms (90 s) from now. The map is capped at 256 keys, and the oldest inserted key goes first,
   * because LinkedHashMap keeps insertion order.
   */
  private void retryTitleLater(ConversationHistoryStore.SessionSummary row) {
    String key = row.id + ":" + row.sourceRevision;
    titleAttempts.remove(key);
    titleRetryAt.put(key, System.currentTimeMillis() + 90000L);
    while (titleRetryAt.size() > 256) {
      titleRetryAt.remove(titleRetryAt.keySet().iterator().next());
    }
  }

  /**
   * Only one title is in flight at a time, guarded by titleBusy. Every path that ends a row must
   * clear titleBusy and call runNextTitle again, or the queue stalls.
   */
  private void runNextTitle() {
    if (AccountRequestHeaders.balanceBlocked()) return;
    if (closed || titleBusy || titleClient == null || titleQueue.isEmpty()) return;
    // Once the budget is spent, the remaining rows are dropped and their attempt keys forgotten.
    if (titleBudget <= 0) {
      clearTitleQueue();
      return;
    }
    ConversationHistoryStore.SessionSummary row = titleQueue.removeFirst();
    titleBusy = true;
    // Results from an earlier title generation, or from after closing, are ignored.
    int owner = titleGeneration;
    // Only the first 8 entries are loaded as material for the title.
    store.load(row.id, 0, 8, new ConversationHistoryStore.Callback<>() {
      @Override public void onResult(ConversationHistoryStore.Detail detail) {
        if (closed || owner != titleGeneration) return;
        // A title already exists, so the label is only refreshed and no budget is spent.
        if (detail.session.hasGeneratedTitle()) {
          TextView saved = titleViews.get(row.id);
          if (saved != null) saved.setText(historyTitle(detail.session));
          titleBusy = false;
          runNextTitle();
          return;
        }
        // A cached summary title in the UI language is shown at once. A new title is still
        // requested after it.
        if (detail.meeting != null && !detail.meeting.summaryJson.isEmpty()
            && uiLanguage.equals(detail.meeting.language)) {
          try {
            String cached = new JSONObject(detail.meeting.summaryJson)
                .optString("title", "");
            TextView existing = titleViews.get(row.id);
            if (existing != null && ConversationHistoryStore.usefulTitle(cached)) {
              existing.setText(cached);
            }
          } catch (Exception ignored) {
          }
        }
        JSONArray texts = new JSONArray();
        for (ConversationHistoryStore.Entry entry : detail.entries) {
          String value = entry.original.trim();
          // Truncation counts code points, so surrogate pairs are never split. A line of 200 emoji
          // keeps 180 emoji, which is 360 chars.
          if (value.codePointCount(0, value.length()) > 180) {
            value = value.substring(0, value.offsetByCodePoints(0, 180));
          }
          // Entries flagged by hasPrivateText are never sent.
          if (!value.isEmpty() && !AssistantChatClient.hasPrivateText(value)) {
            texts.put(value);
          }
        }
        // With nothing left to send, the row is skipped and costs no budget.
        if (texts.length() == 0 || titleClient == null) {
          titleBusy = false;
          runNextTitle();
          return;
        }
        // Budget is charged only when a request is actually sent. A failed request still counts.
        titleBudget--;
        titleRequest = titleClient.historyTitle(texts, new AssistantChatClient.TitleListener() {
          @Override public void onTitle(String zh, String ru) {
            if (closed || owner != titleGeneration) return;
            titleRequest = null;
            // Both languages must pass usefulTitle, otherwise the row is retried later.
            if (!ConversationHistoryStore.usefulTitle(zh)
                || !ConversationHistoryStore.usefulTitle(ru)) {
              retryTitleLater(row);
              titleBusy = false;
              runNextTitle();
              return;
            }
            store.saveTitle(row.id, detail.session.sourceRevision, zh, ru,
                new ConversationHistoryStore.Callback<>() {
                  @Override public void onResult(Boolean updated) {
                    if (closed || owner != titleGeneration) return;
                    titleBusy = false;
                    // If the save reports no update, the attempt key is dropped at once, with no
                    // 90 s delay.
                    if (Boolean.TRUE.equals(updated)) {
                      titleRetryAt.remove(row.id + ":" + row.sourceRevision);
                      requestArchiveSync();
                      if ("restored".equals(row.status)) {
                        notice(ui("已为这条历史重新生成标题，正在同步到账户",
                            "Для этой записи создано новое название. Синхронизируем с аккаунтом."));
                      }
                    } else {
                      titleAttempts.remove(row.id + ":" + row.sourceRevision);
                    }
                    if (Boolean.TRUE.equals(updated)) {
                      // The session is reloaded so the label is built by historyTitle from the
                      // stored title.
                      store.load(row.id, 0, 1,
                          new ConversationHistoryStore.Callback<>() {
                            @Override public void onResult(
                                ConversationHistoryStore.Detail saved) {
                              if (closed || owner != titleGeneration) return;
                              TextView view = titleViews.get(row.id);
                              if (view != null) view.setText(historyTitle(saved.session));
                            }
                          });
                    }
                    runNextTitle();
                  }

                  @Override public void onError(String ignored) {
                    if (closed || owner != titleGeneration) return;
                    retryTitleLater(row);
                    titleBusy = false;
                    runNextTitle();
                  }
                });
          }

          @Override public void onFailure(int ignored) {
            if (closed || owner != titleGeneration) return;
            titleRequest = null;
            retryTitleLater(row);
            titleBusy = false;
            runNextTitle();
          }
        });
      }

      @Override public void onError(String ignored) {
        if (!closed && owner == titleGeneration) {
          retryTitleLater(row);
          titleBusy = false;
          runNextTitle();
        }
      }
    });
  }

  private void showDetail(String id, int offset) {
    showDetail(id, offset, 0);
  }

  /**
   * Each call takes a new pageGeneration. Callbacks check page(generation), so a slower load from
   * an earlier page never renders over this one. Per-page views and ids are reset first.
   */
  private void showDetail(String id, int offset, int scrollY) {
    if (dialog == null) return;
    research.detach();
    titleViews.clear();
    clearMediaRows();
    clearListMetadata();
    visibleSummaryButton = null;
    visibleMeetingId = "";
    visibleId = id;
    visibleOffset = offset;
    heading.setText(ui("对话详情", "Разговор"));
    back.setVisibility(View.VISIBLE);
    heading.setPadding(dp(10), 0, dp(8), 0);
    long generation = ++pageGeneration;
    content.removeAllViews();
    content.addView(text(ui("正在读取…", "Загрузка…"), 14, 0xFF626262, false));
    // Pages hold 80 entries, and "newer" goes back by the same step.
    store.load(id, offset, 80, new ConversationHistoryStore.Callback<>() {
      @Override public void onResult(ConversationHistoryStore.Detail detail) {
        if (!page(generation)) return;
        if (detail.session.isPhoto()) {
          renderPhotoDetail(detail, id, offset, scrollY, generation);
          return;
        }
        if ("archive".equals(detail.session.kind)) {
          renderRestoredDetail(detail, id, generation);
          return;
        }
        if (detail.meeting != null) {
          store.summaryForLanguage(detail.meeting, uiLanguage,
              new ConversationHistoryStore.Callback<>() {
                @Override public void onResult(ConversationHistoryStore.Meeting display) {
                  if (page(generation)) {
                    renderDetail(detail, display, id, offset, scrollY, generation);
                  }
                }

                @Override public void onError(String ignored) {
                  if (page(generation)) {
                    renderDetail(detail, null, id, offset, scrollY, generation);
                  }
                }
              });
        } else {
          renderDetail(detail, null, id, offset, scrollY, generation);
        }
      }

      @Override public void onError(String message) {
        // Retrying after an error reloads at scroll position 0.
        showPageError(generation, message, () -> showDetail(id, offset));
      }
    });
  }

  private Button visibleSummaryButton;
  private String visibleSummaryLabel = "";
  private String visibleMeetingId = "";
  private boolean switchingLanguage;

  private void renderDetail(ConversationHistoryStore.Detail detail,
      ConversationHistoryStore.Meeting meeting, String id, int offset, int scrollY,
      long generation) {
    visibleMeetingId = meeting == null ? "" : meeting.id;
    content.removeAllViews();
    mediaRows.clear();
    markerButtons.clear();
    photoButtons.clear();
    boolean russian = russianUi();
    content.addView(text(historyTitle(detail.session), 21, 0xFF171717, true),
        spacing(-1, 0, 12, 5));
    content.addView(text(date(detail.session.startedAt) + "  ·  " + detail.totalEntries
            + ui(" 句", " репл."),
        12, 0xFF626262, false), spacing(-1, 0, 0, 14));
    // While a summary is being prepared, the button shows a progress label and is disabled.
    boolean generating = preparingSummary
        || (meeting != null && meeting.id.equals(generatingId)) || switchingLanguage;
    String label;
    if (generating) {
      label = ui("正在整理…", "Готовим итоги…");
    } else if (meeting != null
        && "partial".equals(SummaryCompletionStatus.state(meeting.summaryJson))) {
      label = ui("继续完成总结", "Завершить итоги");
    } else if (meeting != null
        && "degraded".equals(SummaryCompletionStatus.state(meeting.summaryJson))) {
      label = ui("重新核对", "Повторить проверку");
    } else {
      label = meeting != null && !meeting.summaryJson.isEmpty()
          ? ui("更新AI总结", "Обновить итоги")
          : ui("AI总结", "Итоги с ИИ");
    }
    Button smart = actionButton(label, true, () -> {
      if (!paidAccess.allow()) return;
      if (meeting == null) {
        summarizeHistory(detail.session);
        return;
      }
      // If the stored summary is in another language, the button switches language instead of
      // generating.
      if (!uiLanguage.equals(meeting.language)) {
        selectSummaryLanguage(meeting, uiLanguage);
        return;
      }
      store.selectSummaryLanguage(meeting.id, uiLanguage,
          new ConversationHistoryStore.Callback<>() {
            @Override public void onResult(ConversationHistoryStore.Meeting selected) {
              if (!closed) generate(selected.id);
            }

            @Override public void onError(String message) {
              if (!closed) notice(storageError(message));
            }
          });
    });
    visibleSummaryButton = smart;
    // The raw label is kept. Only the displayed text goes through summaryButtonLabel.
    visibleSummaryLabel = smart.getText().toString();
    smart.setText(summaryButtonLabel(visibleSummaryLabel));
    smart.setEnabled(!generating);
    content.addView(smart, spacing(-1, 0, 0, 14));
    if (meeting != null) {
      content.addView(button(ui("查看历次总结", "Все сохранённые итоги"),
          () -> showArchiveVersions(id)), spacing(-1, 0, 0, 14));
    }
    if (generating) {
      ProgressBar loading = new ProgressBar(host, null,
          android.R.attr.progressBarStyleHorizontal);
      loading.setIndeterminate(true);
      loading.setIndeterminateTintList(ColorStateList.valueOf(0xFF555555));
      content.addView(loading, new LinearLayout.LayoutParams(-1, dp(4)));
      content.addView(text(ui("AI正在整理对话。可以先返回，完成后会保存在这里。",
              "ИИ анализирует разговор. Можно вернуться к списку — результат сохранится здесь."),
          13, 0xFF626262, false), spacing(-1, 0, 9, 15));
    }
    if (media != null && !"legacy".equals(detail.session.kind) && !detail.entries.isEmpty()) {
      String rawId = rawSession(detail.entries.get(0));
      content.addView(button(ui("播放对话原声", "Послушать разговор"),
              () -> openMedia(rawId, "", 0L)),
          spacing(-1, 0, 0, 8));
      media.load(rawId, new TranslationMediaClient.Reply() {
        @Override public void ready(JSONObject ignored) {
          if (page(generation)) refreshMediaRows();
        }

        @Override public void failed(int ignored) {}
      });
    }
    if (meeting == null) {
      // The archive button is added only if this same container is still on screen. Its index is
      // at most 3, which puts it after the title, the date line and the summary button.
      LinearLayout expectedContent = content;
      store.listSummaryArchives(id,
          new ConversationHistoryStore.Callback<>() {
            @Override public void onResult(
                List<ConversationHistoryStore.SummaryArchive> archives) {
              if (page(generation) && !archives.isEmpty() && content == expectedContent) {
                expectedContent.addView(
                    button(ui("查看历次总结", "Все сохранённые итоги"),
                        () -> showArchiveVersions(id)),
                    Math.min(3, expectedContent.getChildCount()),
                    spacing(-1, 0, 0, 14));
              }
            }
          });
    }
    if (meeting != null) renderMeeting(meeting);
    section(ui("对话内容", "Сообщения"));
    if (offset > 0) {
      content.addView(button(ui("较新的对话", "Более новые реплики"),
          () -> showDetail(id, Math.max(0, offset - 80))), spacing(-2, 0, 0, 6));
    }
    if (detail.entries.isEmpty()) {
      content.addView(text(ui("还没有已识别的对话", "Распознанных реплик пока нет"), 14,
          0xFF626262, false));
    }
    for (ConversationHistoryStore.Entry entry : detail.entries) {
      addUtterance(content, entry, russian);
    }
    if (detail.hasMore) {
      content.addView(button(ui("更早的对话", "Более ранние реплики"),
              () -> showDetail(id, detail.nextOffset)), spacing(-1, 0, 16, 0));
    }
    // Scroll is restored only after all rows are added, so the target position exists.
    restoreScroll(generation, scrollY);
  }

}
