/*
 * Restores a signed-in account's conversation history from the cloud into the local store in three
 * phases run in sequence: conversation pages, then message metadata pages, then group pages. Each
 * phase reads its starting cursor from the store, fetches one page at a time, checks it on the
 * network thread and hands it to the store, which commits the page's cursor. All fields are read
 * and written on the main thread. Network callbacks post back there and act only if their call is
 * still the active one. Runs are started by kick or rescan, merged while one is already running,
 * and re-armed on a timer when each run ends.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversationHistoryRestoreSync implements AutoCloseable {
    /**
     * The listener receives changed once per run if any page altered rows, visibilityChanged for
     * each page that altered visibility, state for begin and end of the progress display, and
     * completed when a finished restore changed the store's completion mark.
     */
    interface Listener { void changed(); default void visibilityChanged(){} default void state(boolean completed,boolean cachedRows){} default void completed(){} }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConversationHistoryStore store;
    private final Listener listener;
    private final String base;
    private final String authorization;
    private final String identity;
    private final boolean authenticated;
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and fails the run. With
     * connection retry off, a dropped connection reaches onFailure at once and falls back to the
     * 30 second timer.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(8,TimeUnit.SECONDS).readTimeout(20,TimeUnit.SECONDS).callTimeout(30,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
    /**
     * Kept in a field so removeCallbacks can match the exact instance that postDelayed queued; a
     * fresh method reference would not match.
     */
    private final Runnable retry = this::kick;
    /**
     * The only in-flight request. Callbacks compare their call to it, so replies to a cancelled or
     * closed call are dropped.
     */
    private Call active;
    /**
     * running spans kick to finishPresentation; again records a kick made during a run;
     * fullRequested is set by rescan; dirty accumulates changed across every page of a run.
     */
    private boolean running,again,closed,fullRequested,dirty;
    /**
     * The "0" defaults are replaced by the store's saved cursors before any request is sent.
     */
    private String cursor="0",metadataCursor="0";
    /**
     * Counts pages within the current phase and is reset at the start of each phase. A phase that
     * still has a next cursor after 100 pages ends the run as a failure.
     */
    private int pages;
    private final HistoryRestorePresentation presentation;
    /**
     * authenticated is true for a social session or a non-empty identity token; otherwise kick
     * reports state(false,false) and schedules no retry.
     */
    ConversationHistoryRestoreSync(CloudEndpointConfig config,ConversationHistoryStore history,Listener watcher){store=history;listener=watcher;base=config.baseUrl;authorization="Bearer "+config.token;identity=CloudEndpointConfig.accountUserToken(base+"/v1/conversation-history",authorization);authenticated=config.socialSession()||identity!=null&&!identity.isEmpty();
        presentation=new HistoryRestorePresentation(main,(done,cached)->{if(listener!=null)listener.state(done,cached);});}
    /**
     * Calls from other threads re-post themselves to the main thread. A kick during a run only
     * sets again. Removing the pending retry stops the timer from starting a second run.
     */
    void kick(){if(Looper.myLooper()!=Looper.getMainLooper()){main.post(this::kick);return;}if(closed)return;if(running){again=true;return;}if(!authenticated){if(listener!=null)listener.state(false,false);return;}running=true;dirty=false;pages=0;main.removeCallbacks(retry);
        // When rescan asked for it, the conversation cursor is reset in the store before being
        // read, so the first phase starts over; metadata and group cursors are left as saved.
        store.historyRestoreUiState("conversation",new ConversationHistoryStore.Callback<ConversationHistoryStore.HistoryRestoreUiState>(){public void onResult(ConversationHistoryStore.HistoryRestoreUiState state){if(closed)return;presentation.begin(state.completed,state.hasCachedRows);if(fullRequested){fullRequested=false;store.resetConversationRestoreCursor(new ConversationHistoryStore.Callback<Boolean>(){public void onError(String message){finish(false);}public void onResult(Boolean ignored){readEntryCursor();}});}else readEntryCursor();}public void onError(String message){finish(false);}});}
    /**
     * If a run is active, fullRequested is consumed either by this run's pending state callback or
     * by the rerun that again triggers.
     */
    void rescan(){if(Looper.myLooper()!=Looper.getMainLooper()){main.post(this::rescan);return;}if(closed)return;fullRequested=true;kick();}
    private void readEntryCursor(){
        store.conversationRestoreCursor(new ConversationHistoryStore.Callback<String>(){public void onResult(String value){if(closed)return;cursor=value;pullPage();}public void onError(String message){finish(false);}});}
    /**
     * Only the first phase uses API version 2 with pages of 50 items; the identity header is sent
     * only when a token exists.
     */
    private Request request(){HttpUrl url=HttpUrl.get(base+"/v1/conversation-history").newBuilder().addQueryParameter("version","2").addQueryParameter("limit","50").addQueryParameter("cursor",cursor).build();Request.Builder builder=new Request.Builder().url(url).header("Authorization",authorization).header("Accept","application/json");if(identity!=null&&!identity.isEmpty())builder.header("X-App-User-Token",identity);return builder.get().build();}
    /**
     * requested is captured before sending so the reply is validated against the cursor actually
     * sent, even if the field changes later. Errors while building or enqueuing the call end the
     * run synchronously.
     */
    private void pullPage(){if(closed)return;String requested=cursor;try{active=http.newCall(request());active.enqueue(new Callback(){public void onFailure(Call call,IOException error){main.post(()->{if(!closed&&active==call){active=null;finish(false);}});}
        public void onResponse(Call call,Response response){
            try(Response ignored=response){
                // bodies larger than 1 MiB are rejected
                ResponseBody body=response.body();if(!response.isSuccessful()||body==null||body.contentLength()>1048576L||body.source().request(1048577L))throw new IOException("Conversation history unavailable");
                // Parsing and page validation happen off the main thread, so a malformed reply
                // never reaches the store.
                JSONObject object=new JSONObject(body.string());ConversationHistoryProtocol.validatePage(object,requested);
                main.post(()->{if(closed||active!=call)return;active=null;importPage(object);});
            }catch(Exception error){main.post(()->{if(!closed&&active==call){active=null;finish(false);}});}
        }});}catch(Exception error){finish(false);}}
    /**
     * A null nextCursor becomes "", which marks the last page of this phase.
     */
    private void importPage(JSONObject object){try{String committed=object.getString("cursor");String next=object.isNull("nextCursor")?"":object.getString("nextCursor");
        // The cursor field advances only after the store accepts the page. A store error therefore
        // leaves it at the last committed page, and the next run starts from whatever cursor the
        // store then reports.
        store.restoreConversationPage(object.getJSONArray("items"),object.getJSONArray("visibility"),committed,new ConversationHistoryStore.Callback<ConversationHistoryStore.ConversationRestoreResult>(){public void onError(String message){finish(false);}public void onResult(ConversationHistoryStore.ConversationRestoreResult changed){if(closed)return;cursor=committed;dirty|=changed.changed;if(changed.visibilityChanged&&listener!=null)listener.visibilityChanged();if(next.isEmpty())beginMetadata();else if(++pages>=100)finish(false);else pullPage();}});
    }catch(Exception error){finish(false);}}
    /**
     * The page count restarts so each phase gets its own 100-page budget.
     */
    private void beginMetadata(){if(closed)return;pages=0;store.conversationMetadataCursor(new ConversationHistoryStore.Callback<String>(){public void onError(String message){finish(false);}public void onResult(String value){if(closed)return;metadataCursor=value;pullMetadata();}});}
    private void pullMetadata(){if(closed)return;String requested=metadataCursor;try{HttpUrl url=HttpUrl.get(base+"/v1/conversation-history/metadata").newBuilder().addQueryParameter("limit","50").addQueryParameter("cursor",metadataCursor).build();Request.Builder builder=new Request.Builder().url(url).header("Authorization",authorization).header("Accept","application/json");if(identity!=null&&!identity.isEmpty())builder.header("X-App-User-Token",identity);active=http.newCall(builder.get().build());active.enqueue(new Callback(){public void onFailure(Call call,IOException error){main.post(()->{if(!closed&&active==call){active=null;finish(false);}});}
        public void onResponse(Call call,Response response){try(Response ignored=response){ResponseBody body=response.body();if(!response.isSuccessful()||body==null||body.contentLength()>1048576L||body.source().request(1048577L))throw new IOException("Conversation metadata unavailable");JSONObject object=new JSONObject(body.string());String committed=object.getString("cursor");String next=object.isNull("nextCursor")?"":object.getString("nextCursor");
            // A page is accepted only if next is empty or equals committed and is numerically
            // greater than the sent cursor. For example, if cursor 40 was sent, a reply with
            // cursor 90 and next 90 passes, while next 40 fails. One bad item or visibility entry
            // rejects the whole page.
            if(object.getInt("version")!=1||!ConversationHistoryArchiveState.metadataCursor(committed)||!(next.isEmpty()||next.equals(committed)&&Long.parseLong(next)>Long.parseLong(requested)))throw new IOException("Conversation metadata cursor");JSONArray messages=object.getJSONArray("items");JSONArray visibility=object.getJSONArray("visibility");if(messages.length()>100||visibility.length()>2000)throw new IOException("Conversation metadata bound");for(int i=0;i<messages.length();i++)ConversationHistoryArchiveState.validateMetadata(messages.getJSONObject(i));for(int i=0;i<visibility.length();i++)if(!HistoryVisibilitySync.valid(visibility.getJSONObject(i)))throw new IOException("Conversation metadata visibility");
            // Success moves on to the group phase once next is empty.
            main.post(()->{if(closed||active!=call)return;active=null;store.restoreConversationMetadataPage(messages,visibility,committed,new ConversationHistoryStore.Callback<ConversationHistoryStore.ConversationRestoreResult>(){public void onError(String message){finish(false);}public void onResult(ConversationHistoryStore.ConversationRestoreResult value){if(closed)return;metadataCursor=committed;dirty|=value.changed;if(value.visibilityChanged&&listener!=null)listener.visibilityChanged();if(next.isEmpty())beginGroups();else if(++pages>=100)finish(false);else pullMetadata();}});});
        }catch(Exception error){main.post(()->{if(!closed&&active==call){active=null;finish(false);}});}}});}catch(Exception error){finish(false);}}
    /**
     * The group cursor is not kept in a field; each page passes its next cursor directly to the
     * following request.
     */
    private void beginGroups(){if(closed)return;pages=0;store.conversationGroupCursor(new ConversationHistoryStore.Callback<String>(){public void onError(String m){finish(false);}public void onResult(String value){if(!closed)pullGroups(value);}});}
    private void pullGroups(String requested){if(closed)return;try{HttpUrl url=HttpUrl.get(base+"/v1/conversation-groups").newBuilder().addQueryParameter("limit","100").addQueryParameter("cursor",requested).build();Request.Builder builder=new Request.Builder().url(url).header("Authorization",authorization).header("Accept","application/json");if(identity!=null&&!identity.isEmpty())builder.header("X-App-User-Token",identity);active=http.newCall(builder.get().build());active.enqueue(new Callback(){public void onFailure(Call call,IOException error){main.post(()->{if(!closed&&active==call){active=null;finish(false);}});}
    // Unlike metadata, the committed cursor must also not be below the sent one, so sent 10,
    // committed 10 and next "" is a valid final page. Groups and members together are limited to
    // 100 entries, and visibility to 200.
    public void onResponse(Call call,Response response){try(Response ignored=response){ResponseBody body=response.body();if(!response.isSuccessful()||body==null||body.contentLength()>1048576L||body.source().request(1048577L))throw new IOException("Conversation groups unavailable");JSONObject object=new JSONObject(body.string());String committed=object.getString("cursor");String next=object.isNull("nextCursor")?"":object.getString("nextCursor");JSONArray groups=object.getJSONArray("groups"),members=object.getJSONArray("members"),visibility=object.getJSONArray("visibility");if(object.getInt("version")!=1||!ConversationHistoryArchiveState.metadataCursor(committed)||Long.parseLong(committed)<Long.parseLong(requested)||!(next.isEmpty()||next.equals(committed)&&Long.parseLong(next)>Long.parseLong(requested))||groups.length()+members.length()>100||visibility.length()>200)throw new IOException("Conversation group page");for(int i=0;i<groups.length();i++)ConversationGroupState.validate(groups.getJSONObject(i));
        // This is the only path that calls finish(true).
        main.post(()->{if(closed||active!=call)return;active=null;store.restoreConversationGroups(object,new ConversationHistoryStore.Callback<ConversationHistoryStore.ConversationRestoreResult>(){public void onError(String message){finish(false);}public void onResult(ConversationHistoryStore.ConversationRestoreResult value){if(closed)return;dirty|=value.changed;if(value.visibilityChanged&&listener!=null)listener.visibilityChanged();if(next.isEmpty())finish(true);else if(++pages<100)pullGroups(next);else finish(false);}});});
    }catch(Exception error){main.post(()->{if(!closed&&active==call){active=null;finish(false);}});}}});}catch(Exception error){finish(false);}}
    /**
     * On success, finishPresentation receives whether marking the restore complete changed
     * anything, so listener.completed fires only then. If marking fails, the run is treated as a
     * failure. On failure, the stored UI state supplies whether cached rows exist; if that read
     * also fails, no cached rows are reported.
     */
    private void finish(boolean completed){if(closed)return;if(completed){
        store.markHistoryRestoreCompleted("conversation",new ConversationHistoryStore.Callback<Boolean>(){public void onError(String message){finish(false);}public void onResult(Boolean changed){if(!closed)finishPresentation(Boolean.TRUE.equals(changed),true,true);}});}else store.historyRestoreUiState("conversation",new ConversationHistoryStore.Callback<ConversationHistoryStore.HistoryRestoreUiState>(){public void onError(String message){if(!closed)finishPresentation(false,false,false);}public void onResult(ConversationHistoryStore.HistoryRestoreUiState state){if(!closed)finishPresentation(false,state.hasCachedRows,false);}});}
    // schedules the next run: 5 minutes after success, 30 seconds after failure
    private void finishPresentation(boolean completed,boolean cached,boolean succeeded){if(closed)return;running=false;presentation.finish(completed,cached);if(dirty&&listener!=null)listener.changed();dirty=false;if(completed&&listener!=null)listener.completed();main.removeCallbacks(retry);if(again){again=false;kick();}else main.postDelayed(retry,succeeded?300000L:30000L);}
    /**
     * Shutting down the dispatcher's executor leaves the client unable to run calls, so a closed
     * instance cannot be restarted; later kicks return on closed.
     */
    @Override public void close(){closed=true;presentation.close();main.removeCallbacks(retry);if(active!=null){active.cancel();active=null;}http.dispatcher().cancelAll();http.connectionPool().evictAll();http.dispatcher().executorService().shutdown();}
}
