package com.shop.fasttranslate;

import android.content.Context;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OfflineRefinementStore implements AutoCloseable {
    static final int SAMPLE_RATE = 16000;
    static final int MAX_SAMPLES = SAMPLE_RATE * 12;
    private static final long MAX_PENDING_BYTES = 256L * 1024 * 1024;
    final String accountId;
    private final File directory; private boolean closed;
    OfflineRefinementStore(Context context, AccountLocalScope scope) {
        accountId=scope.accountId();
        directory=new File(context.getApplicationContext().getFilesDir(),"offline-refinement-v1/"+digest(accountId.getBytes(StandardCharsets.UTF_8)));
        if(!directory.isDirectory()&&!directory.mkdirs()) throw new IllegalStateException("Offline storage unavailable");
    }
    private void active(){if(closed)throw new IllegalStateException("Offline storage closed");}
    private static void id(String value){if(value==null||!value.matches("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}"))throw new IllegalArgumentException("Offline identity");}
    private static void text(String value){if(value==null||value.length()>16000||value.indexOf('\u0000')>=0)throw new IllegalArgumentException("Offline text");}
    synchronized Job captureCommit(long number,String sessionId,String groupId,long at,String languageHint,short[] samples)throws Exception{
        if(number<1)throw new IllegalArgumentException("Offline utterance");
        return captureCommit(sessionId+":"+number,sessionId,groupId,at,languageHint,samples);
    }
    synchronized Job captureCommit(String entryId,String sessionId,String groupId,long at,String languageHint,short[] samples)throws Exception{
        active();id(entryId);id(groupId);if(tombstoned(entryId,groupId))throw new IllegalStateException("Offline entry hidden");
        if(sessionId==null||!sessionId.matches("[A-Za-z0-9_-]{1,128}")||!entryId.matches(Pattern.quote(sessionId)+":[1-9][0-9]{0,18}")||at<1||!Arrays.asList("auto","zh","ru").contains(languageHint)||samples==null||samples.length<1600||samples.length>MAX_SAMPLES)
            throw new IllegalArgumentException("Offline audio");
        // 16-bit PCM stored little-endian
        byte[] buffer=new byte[samples.length*2];
        for(int i=0;i<samples.length;i++){buffer[i*2]=(byte)samples[i];buffer[i*2+1]=(byte)(samples[i]>>>8);}
        String hash=digest(buffer);String jobId=digest((accountId+'\u0000'+entryId+'\u0000'+hash).getBytes(StandardCharsets.UTF_8));
        Job existing=findByEntry(entryId);if(existing!=null){if(!existing.jobId.equals(jobId)||!existing.groupId.equals(groupId)||existing.at!=at)throw new IllegalStateException("Offline entry conflict");return existing;}
        File[] pcm=directory.listFiles((dir,name)->name.matches("[a-f0-9]{64}\\.pcm"));long used=0;if(pcm!=null)for(File item:pcm)used+=item.length();if(used+buffer.length>MAX_PENDING_BYTES)throw new IOException("Offline audio storage full");
        AtomicFile audio=new AtomicFile(new File(directory,jobId+".pcm"));FileOutputStream output=audio.startWrite();
        try{output.write(buffer);output.getFD().sync();audio.finishWrite(output);}catch(Exception failure){audio.failWrite(output);throw failure;}
        JSONObject item=new JSONObject().put("version",1).put("owner",accountId).put("jobId",jobId).put("entryId",entryId).put("sessionId",sessionId).put("groupId",groupId).put("at",at).put("samples",samples.length).put("audioSha256",hash).put("languageHint",languageHint).put("sourceLanguage",languageHint).put("localSourceLanguage",languageHint).put("status","captured").put("updatedAt",System.currentTimeMillis());
        write(item);return new Job(item);
    }
    synchronized Job setLocalResult(String jobId,String original,String translation,String sourceLanguage)throws Exception{
        active();text(original);text(translation);
        if(!Arrays.asList("zh","ru").contains(sourceLanguage))throw new IllegalArgumentException("Offline direction");
        Job current=get(jobId);if(current==null)throw new FileNotFoundException("Offline job");
        if(Arrays.asList("cancelled","hidden").contains(current.status))return current;
        if(!current.localOriginal.isEmpty()&&!current.localOriginal.equals(original))throw new IllegalArgumentException("Offline original is immutable");
        String status=translation.isEmpty()?"local_pending":"local_ready";
        if(!Arrays.asList("captured","local_pending","local_failed","local_ready","waiting_network").contains(current.status))status=current.status;
        JSONObject item=current.json().put("localOriginal",current.localOriginal.isEmpty()?original:current.localOriginal).put("localTranslation",current.localTranslation.isEmpty()?translation:current.localTranslation).put("sourceLanguage",current.hasRefinement()?current.sourceLanguage:sourceLanguage).put("localSourceLanguage",sourceLanguage).put("localSnapshotSynced",false).put("status",status).put("updatedAt",System.currentTimeMillis());
        write(item);return new Job(item);
    }
    synchronized Job captureTextCommit(long number,String sessionId,String groupId,long at,String languageHint,String text)throws Exception{
        active();if(number<1||sessionId==null||!sessionId.matches("[A-Za-z0-9_-]{1,128}")||at<1||!Arrays.asList("zh","ru").contains(languageHint))throw new IllegalArgumentException("Offline typed input");
        String entryId=sessionId+":"+number;id(entryId);id(groupId);text(text);if(text.trim().isEmpty()||text.length()>2000||tombstoned(entryId,groupId))throw new IllegalArgumentException("Offline typed input");
        String checksum=digest(text.getBytes(StandardCharsets.UTF_8));String jobId=digest((accountId+'\u0000'+entryId+'\u0000'+checksum).getBytes(StandardCharsets.UTF_8));
        Job existing=findByEntry(entryId);if(existing!=null){if(!existing.jobId.equals(jobId)||!existing.kind.equals("text")||!existing.groupId.equals(groupId)||existing.at!=at)throw new IllegalStateException("Offline entry conflict");return existing;}
        JSONObject item=new JSONObject().put("version",1).put("owner",accountId).put("kind","text").put("jobId",jobId).put("entryId",entryId).put("sessionId",sessionId).put("groupId",groupId).put("at",at).put("samples",0).put("audioSha256",checksum).put("languageHint",languageHint).put("sourceLanguage",languageHint).put("localSourceLanguage",languageHint).put("localOriginal",text).put("localTranslation","").put("status","local_pending").put("updatedAt",System.currentTimeMillis());
        write(item);return new Job(item);
    }
    synchronized Job state(String jobId,String status,String error)throws Exception{
        active();
        if(!Arrays.asList("captured","local_pending","local_failed","local_ready","waiting_network","awaiting_quota","processing","retryable","cancelled","hidden","no_speech").contains(status))throw new IllegalArgumentException("Offline state");
        Job current=get(jobId);if(current==null)return null;if(Arrays.asList("cancelled","hidden","ready").contains(current.status))return current;
        JSONObject item=current.json().put("status",status).put("error",error==null?"":error).put("updatedAt",System.currentTimeMillis());write(item);return new Job(item);
    }
    synchronized Job applyRemote(JSONObject remote)throws Exception{
        active();String jobId=remote.getString("jobId");hash(jobId);if(!accountId.equals(remote.getString("owner")))throw new IllegalArgumentException("Offline owner mismatch");
        Job existing=get(jobId);JSONObject item=existing==null?new JSONObject():existing.json();
        if(existing!=null&&!item.has("localSourceLanguage"))item.put("localSourceLanguage",existing.localSourceLanguage);
        if(existing!=null&&Arrays.asList("cancelled","hidden").contains(existing.status))return existing;
        if(tombstoned(remote.getString("entryId"),remote.getString("groupId")))return existing;
        for(String key:new String[]{"kind","entryId","sessionId","groupId","audioSha256","languageHint","sourceLanguage","localSourceLanguage","localOriginal","localTranslation","status","refinedOriginal","refinedTranslation","revisionId","chargedNanoCny","error","audioPath"}){
            if(!remote.has(key))continue;String value=remote.optString(key);if(existing!=null&&Arrays.asList("entryId","sessionId","groupId","audioSha256").contains(key)&&!value.equals(item.optString(key)))throw new IllegalArgumentException("Offline remote binding");
            // local results already stored are kept over the remote copy
            if(existing!=null&&Arrays.asList("localOriginal","localTranslation","localSourceLanguage").contains(key)&&!item.optString(key).isEmpty())continue;item.put(key,value);}
        item.put("version",1).put("owner",accountId).put("jobId",jobId).put("at",remote.getLong("at")).put("samples",remote.getInt("samples")).put("updatedAt",remote.optLong("updatedAt",System.currentTimeMillis()));
        Job parsed=new Job(item);id(parsed.entryId);id(parsed.groupId);hash(parsed.audioSha256);text(parsed.localOriginal);text(parsed.localTranslation);text(parsed.refinedOriginal);text(parsed.refinedTranslation);
        if(!parsed.sessionId.matches("[A-Za-z0-9_-]{1,128}")||!parsed.entryId.matches(Pattern.quote(parsed.sessionId)+":[1-9][0-9]{0,18}")||parsed.at<1||!Arrays.asList("voice","text").contains(parsed.kind)||("text".equals(parsed.kind)?parsed.samples!=0:(parsed.samples<1600||parsed.samples>MAX_SAMPLES))||!Arrays.asList("auto","zh","ru").contains(parsed.sourceLanguage)||!Arrays.asList("auto","zh","ru").contains(parsed.localSourceLanguage)||!parsed.chargedNanoCny.matches("0|[1-9][0-9]{0,17}")||!(parsed.audioPath.isEmpty()||parsed.audioPath.equals("/v1/offline-refinement/"+jobId+"/audio"))||!digest((accountId+'\u0000'+parsed.entryId+'\u0000'+parsed.audioSha256).getBytes(StandardCharsets.UTF_8)).equals(jobId))throw new IllegalArgumentException("Offline remote digest");
        item.put("localSnapshotSynced",parsed.localOriginal.equals(remote.optString("localOriginal"))&&parsed.localTranslation.equals(remote.optString("localTranslation"))&&parsed.localSourceLanguage.equals(remote.optString("localSourceLanguage",remote.optString("sourceLanguage"))));write(item);return new Job(item);
    }
    synchronized Job get(String jobId)throws Exception{
        active();hash(jobId);AtomicFile file=new AtomicFile(new File(directory,jobId+".json"));if(!file.getBaseFile().exists()&&!new File(file.getBaseFile()+".bak").exists())return null;byte[] data=file.readFully();if(data.length>128*1024)throw new IOException("Offline metadata size");
        JSONObject item=new JSONObject(new String(data,StandardCharsets.UTF_8));if(item.optInt("version")!=1||!accountId.equals(item.optString("owner"))||!jobId.equals(item.optString("jobId")))throw new IOException("Offline metadata owner");return new Job(item);
    }
    synchronized Job findByEntry(String entryId)throws Exception{id(entryId);for(Job item:all())if(item.entryId.equals(entryId))return item;return null;}
    synchronized List<Job> listGroup(String groupId)throws Exception{id(groupId);ArrayList<Job> result=new ArrayList<>();for(Job item:all())if(item.groupId.equals(groupId))result.add(item);return Collections.unmodifiableList(result);}
    synchronized List<Job> pendingGroup(String groupId)throws Exception{ArrayList<Job> result=new ArrayList<>();for(Job item:listGroup(groupId))if(item.pending())result.add(item);return Collections.unmodifiableList(result);}
    synchronized List<Job> pending()throws Exception{ArrayList<Job> result=new ArrayList<>();for(Job item:all())if(item.pending())result.add(item);return Collections.unmodifiableList(result);}
    synchronized List<Job> pendingLocalSnapshots()throws Exception{ArrayList<Job> result=new ArrayList<>();for(Job item:all())if(!Arrays.asList("cancelled","hidden").contains(item.status)&&!item.localOriginal.isEmpty()&&!item.json().optBoolean("localSnapshotSynced"))result.add(item);return result;}
    synchronized List<Job> all()throws Exception{
        active();ArrayList<Job> result=new ArrayList<>();File[] files=directory.listFiles((dir,name)->name.matches("[a-f0-9]{64}\\.json"));if(files!=null){if(files.length>20_000)throw new IOException("Offline metadata limit");
        for(File file:files){Job item=get(file.getName().substring(0,64));if(item!=null)result.add(item);}}result.sort(Comparator.comparingLong((Job item)->item.at).thenComparing(item->item.entryId));return Collections.unmodifiableList(result);
    }
    synchronized byte[] readPcm(Job job)throws Exception{
        active();Job current=get(job.jobId);if(current==null||"text".equals(current.kind)||!current.entryId.equals(job.entryId))throw new IOException("Offline audio binding");File audio=new File(directory,current.jobId+".pcm");
        if(!audio.isFile()||audio.length()!=current.samples*2L)throw new FileNotFoundException("Offline audio unavailable");byte[] data=new byte[current.samples*2];try(DataInputStream stream=new DataInputStream(new FileInputStream(audio))){stream.readFully(data);}
        if(!digest(data).equals(current.audioSha256))throw new IOException("Offline audio checksum");return data;
    }
    synchronized void restorePcm(String jobId,byte[] data)throws Exception{active();Job current=get(jobId);if(current==null||data==null||data.length!=current.samples*2||!digest(data).equals(current.audioSha256))throw new IOException("Offline restored audio checksum");AtomicFile audio=new AtomicFile(new File(directory,jobId+".pcm"));FileOutputStream output=audio.startWrite();try{output.write(data);output.getFD().sync();audio.finishWrite(output);}catch(Exception failure){audio.failWrite(output);throw failure;}}
    synchronized String restoreCursor()throws Exception{active();AtomicFile file=new AtomicFile(new File(directory,"restore-cursor.json"));try{JSONObject item=new JSONObject(new String(file.readFully(),StandardCharsets.UTF_8));String value=item.getString("cursor");return accountId.equals(item.optString("owner"))&&value.matches("0|[1-9][0-9]{0,15}")?value:"0";}catch(FileNotFoundException missing){return "0";}}
    synchronized void restoreCursor(String value)throws Exception{active();if(!value.matches("0|[1-9][0-9]{0,15}"))throw new IllegalArgumentException("Offline cursor");AtomicFile file=new AtomicFile(new File(directory,"restore-cursor.json"));FileOutputStream output=file.startWrite();try{output.write(new JSONObject().put("owner",accountId).put("cursor",value).toString().getBytes(StandardCharsets.UTF_8));output.getFD().sync();file.finishWrite(output);}catch(Exception failure){file.failWrite(output);throw failure;}}
    synchronized void cancelEntry(String entryId)throws Exception{active();id(entryId);markDeleted("entry",entryId);Job job=findByEntry(entryId);if(job!=null)cancel(job);}
    synchronized void cancelGroup(String groupId)throws Exception{active();id(groupId);markDeleted("group",groupId);for(Job job:listGroup(groupId))cancel(job);}
    synchronized boolean tombstoned(String entryId,String groupId){active();return new File(directory,"deleted-entry-"+digest(entryId.getBytes(StandardCharsets.UTF_8))).exists()||new File(directory,"deleted-group-"+digest(groupId.getBytes(StandardCharsets.UTF_8))).exists();}
    private File deletionFile(String kind,String id){return new File(directory,"deleted-"+kind+"-"+digest(id.getBytes(StandardCharsets.UTF_8)));}
    private void deletion(JSONObject item)throws Exception{AtomicFile file=new AtomicFile(deletionFile(item.getString("kind"),item.getString("id")));FileOutputStream output=file.startWrite();try{output.write(item.toString().getBytes(StandardCharsets.UTF_8));output.getFD().sync();file.finishWrite(output);}catch(Exception failure){file.failWrite(output);throw failure;}}
    private void markDeleted(String kind,String id)throws Exception{deletion(new JSONObject().put("owner",accountId).put("kind",kind).put("id",id).put("hiddenAt",System.currentTimeMillis()).put("synced",false));}
    synchronized List<JSONObject> allHides()throws Exception{active();ArrayList<JSONObject> result=new ArrayList<>();File[] files=directory.listFiles((dir,name)->name.matches("deleted-(entry|group)-[a-f0-9]{64}"));if(files!=null){if(files.length>20_000)throw new IOException("Offline visibility limit");for(File file:files){JSONObject item=new JSONObject(new String(new AtomicFile(file).readFully(),StandardCharsets.UTF_8));if(accountId.equals(item.getString("owner")))result.add(item);}}return Collections.unmodifiableList(result);}
    synchronized List<JSONObject> pendingHides()throws Exception{ArrayList<JSONObject> result=new ArrayList<>();for(JSONObject item:allHides())if(!item.optBoolean("synced"))result.add(item);return result;}
    synchronized void acknowledgeHide(String kind,String id,long hiddenAt)throws Exception{active();File file=deletionFile(kind,id);if(!file.exists())return;JSONObject item=new JSONObject(new String(new AtomicFile(file).readFully(),StandardCharsets.UTF_8));if(hiddenAt>=item.getLong("hiddenAt"))deletion(item.put("synced",true));}
    synchronized void applyRemoteHide(String kind,String id,long hiddenAt)throws Exception{active();if(!Arrays.asList("entry","group").contains(kind)||hiddenAt<1)throw new IllegalArgumentException("Offline visibility");id(id);File file=deletionFile(kind,id);JSONObject local=file.exists()?new JSONObject(new String(new AtomicFile(file).readFully(),StandardCharsets.UTF_8)):null;long merged=local==null?hiddenAt:Math.max(hiddenAt,local.getLong("hiddenAt"));deletion(new JSONObject().put("owner",accountId).put("kind",kind).put("id",id).put("hiddenAt",merged).put("synced",hiddenAt>=merged));
        if("entry".equals(kind)){Job job=findByEntry(id);if(job!=null)cancel(job);}else for(Job job:listGroup(id))cancel(job);
    }
    private void cancel(Job job)throws Exception{write(job.json().put("status","cancelled").put("updatedAt",System.currentTimeMillis()));new AtomicFile(new File(directory,job.jobId+".pcm")).delete();}
    private void write(JSONObject item)throws Exception{active();String jobId=item.getString("jobId");hash(jobId);AtomicFile file=new AtomicFile(new File(directory,jobId+".json"));FileOutputStream output=file.startWrite();try{output.write(item.toString().getBytes(StandardCharsets.UTF_8));output.getFD().sync();file.finishWrite(output);}catch(Exception failure){file.failWrite(output);throw failure;}}
    static String digest(byte[] data){try{StringBuilder value=new StringBuilder();for(byte item:MessageDigest.getInstance("SHA-256").digest(data))value.append(String.format(Locale.ROOT,"%02x",item&255));return value.toString();}catch(Exception failure){throw new IllegalStateException(failure);}}
    private static void hash(String value){if(value==null||!value.matches("[a-f0-9]{64}"))throw new IllegalArgumentException("Offline checksum");}
    @Override public synchronized void close(){closed=true;}

    static final class Job {
        private final String data;final String kind,jobId,entryId,sessionId,groupId,audioSha256,languageHint,sourceLanguage,localSourceLanguage,status,localOriginal,localTranslation,refinedOriginal,refinedTranslation,revisionId,chargedNanoCny,error,audioPath;final long at,durationMs,updatedAt;final int samples;
        Job(JSONObject item)throws Exception{data=item.toString();jobId=item.getString("jobId");entryId=item.getString("entryId");sessionId=item.getString("sessionId");groupId=item.getString("groupId");audioSha256=item.getString("audioSha256");kind=item.optString("kind","voice");languageHint=item.optString("languageHint","auto");sourceLanguage=item.optString("sourceLanguage",languageHint);localSourceLanguage=item.optString("localSourceLanguage",sourceLanguage);status=item.optString("status","captured");localOriginal=item.optString("localOriginal");localTranslation=item.optString("localTranslation");refinedOriginal=item.optString("refinedOriginal");refinedTranslation=item.optString("refinedTranslation");revisionId=item.optString("revisionId");chargedNanoCny=item.optString("chargedNanoCny","0");error=item.optString("error");audioPath=item.optString("audioPath");at=item.getLong("at");samples=item.getInt("samples");durationMs=samples*1000L/SAMPLE_RATE;updatedAt=item.optLong("updatedAt",at);}
        JSONObject json()throws Exception{return new JSONObject(data);}boolean pending(){return !Arrays.asList("ready","cancelled","hidden","no_speech").contains(status);}boolean hasRefinement(){return !revisionId.isEmpty()&&!refinedTranslation.isEmpty();}
    }
}
