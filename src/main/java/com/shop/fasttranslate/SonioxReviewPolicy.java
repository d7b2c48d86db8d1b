/*
 * Decides with fixed regex and length rules whether a Chinese–Russian caption pair needs a second
 * look, and checks a reviewer's proposed fix before it may replace the shown text. reason runs
 * cheap checks in a fixed order and returns the first reason that matches, or an empty string.
 * correction parses a strict JSON edit list, applies up to two non-overlapping edits and limits
 * their size, while boundedCorrection does the same for a whole candidate sentence. Both end in
 * validFacts, which keeps numbers, question form, negation and condition markers and the expected
 * script. allowedArea confines edits to sentences that carry those facts whenever the flagged
 * reason concerns them.
 */
package com.shop.fasttranslate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SonioxReviewPolicy {
    /**
     * The lookbehind stops a match from starting in the middle of a digit run; an optional sign
     * and one decimal part, written with a point or a comma, are allowed.
     */
    private static final Pattern NUMBER = Pattern.compile("(?<![0-9])[-−+]?[0-9]+(?:[.,][0-9]+)?");
    /**
     * Chinese markers match anywhere in the text, while the Cyrillic words must stand alone, since
     * the lookarounds reject neighbouring Cyrillic letters.
     */
    private static final Pattern NEGATION = Pattern.compile("不|没|未|无|并非|而非|除外|(?<![а-яё])(?:не|нет|без|нельзя|ни|кроме)(?![а-яё])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern CONDITION = Pattern.compile("如果|除非|要是|才|(?<![а-яё])(?:если|иначе)(?![а-яё])|при условии|в случае", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern ZH_QUESTION = Pattern.compile("吗|什么|呢|是否|能否|多少|哪|怎么|几[个件箱公斤]|可不可以|是不是|能不能");
    /**
     * A question word counts only at the start of the text or right after sentence-ending
     * punctuation, optionally after a leading "а".
     */
    private static final Pattern RU_QUESTION = Pattern.compile("(?:^|[.!?]\\s*)(?:а\\s+)?(?:какой|какая|какое|какие|где|куда|когда|сколько|почему|как|можно|нужно ли|вы можете)(?![а-яё])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern CARGO_UNIT = Pattern.compile("(?<![а-яё])мест(?:о|а)?(?![а-яё])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private SonioxReviewPolicy(){}

    /**
     * The third argument is used as the language of source, and the other member of the zh/ru pair
     * is used as the language of presented; any other value yields no reason.
     */
    static String reason(String source,String presented,String presentedLanguage){
        if(source==null||presented==null||source.isEmpty()||presented.isEmpty()||source.length()>2000||presented.length()>2000)return "";
        String target="zh".equals(presentedLanguage)?"ru":"zh";
        if(!"zh".equals(presentedLanguage)&&!"ru".equals(presentedLanguage))return "";
        if(TranslationOutputGuard.needsRepair(source,presentedLanguage,target,presented))return "untranslated";
        // 件 in a goods context rendered as the cargo unit "место".
        if("zh".equals(presentedLanguage)&&source.contains("件")&&source.matches("(?s).*(商品|产品|每箱|每盒|数量|单价|批货).*")&&!source.matches("(?s).*(行李|托运|货位|货运件).*")&&CARGO_UNIT.matcher(presented).find())return "unit";
        boolean question=question(source,presentedLanguage); if(question&&!question(presented,target))return "question";
        // Numbers are compared as normalized lists in order, so "3,5" matches "3.50", but "2 and
        // 5" against "5 and 2" is flagged.
        List<String>sourceNumbers=numbers(source),presentedNumbers=numbers(presented); if(!sourceNumbers.isEmpty()&&!presentedNumbers.isEmpty()&&!sourceNumbers.equals(presentedNumbers))return "numbers";
        // Reached only when the number lists agree or one side has none; numbers combined with a
        // question, negation or condition are still sent for review.
        if(!sourceNumbers.isEmpty()&&(question||NEGATION.matcher(source).find()||CONDITION.matcher(source).find()))return "qualified_numbers";
        // Logistics needs both the dispatch stem and the delivery stem of one language, and it is
        // flagged only when the source also contains a negation.
        String lower=source.toLowerCase(Locale.ROOT); boolean logistics=(lower.contains("отправ")&&lower.contains("достав"))||(lower.contains("发货")&&lower.contains("送达"));
        if(logistics&&NEGATION.matcher(source).find())return "logistics";
        return "";
    }

    private static boolean question(String text,String language){
        return text.indexOf('?')>=0||text.indexOf('？')>=0||("zh".equals(language)?ZH_QUESTION:RU_QUESTION).matcher(text).find();
    }

    /**
     * Returns the rewritten text, or null when any rule fails; any parse or type error is also
     * caught and turned into null.
     */
    static String correction(String source,String sourceLanguage,String presented,String structuredReply){
        if(structuredReply==null||source==null||presented==null||structuredReply.length()>8192)return null;
        try{
            // The reply must be an object whose only key is "edits", holding one or two items.
            JSONObject reply=new JSONObject(structuredReply); if(reply.length()!=1)return null; JSONArray array=reply.getJSONArray("edits"); if(array.length()==0||array.length()>2)return null;
            ArrayList<Edit>edits=new ArrayList<>(); int changed=0,oldChanged=0; String updated=presented;
            for(int i=0;i<array.length();i++){
                JSONObject item=array.getJSONObject(i); if(item.length()!=4||!(item.opt("old") instanceof String)||!(item.opt("replacement") instanceof String)||!(item.opt("sourceQuote") instanceof String)||!(item.opt("kind") instanceof String))return null;
                String old=item.getString("old"),replacement=item.getString("replacement"),quote=item.getString("sourceQuote"),kind=item.getString("kind");
                // The sourceQuote must occur verbatim in source, which ties each edit to a real
                // span of the original.
                if(old.isEmpty()||old.length()>96||replacement.length()>96||quote.trim().isEmpty()||quote.length()>300||!source.contains(quote)||!kind.matches("meaning|number|unit|negation|condition|speech_act|omission"))return null;
                // old must occur exactly once in presented; searching again from start+1 also
                // catches overlapping repeats, so "aa" in "aaa" is rejected.
                int start=presented.indexOf(old),end;if(start<0||presented.indexOf(old,start+1)>=0)return null;end=start+old.length();
                // start and end are char offsets into presented, and a later edit that overlaps an
                // earlier one rejects the whole reply.
                for(Edit existing:edits)if(start<existing.end&&end>existing.start)return null;
                Difference diff=difference(old,replacement);if(diff.changed==0||diff.changed>48)return null;
                // The code-point prefix and suffix lengths are converted to char offsets inside
                // old and then shifted by start, which keeps the span correct across surrogate
                // pairs.
                if(!allowedArea(source,sourceLanguage,presented,old.offsetByCodePoints(0,diff.prefix)+start,old.offsetByCodePoints(0,diff.oldLength-diff.suffix)+start))return null;
                String changedText=presented.substring(0,start)+replacement+presented.substring(end);String target="zh".equals(sourceLanguage)?"ru":"zh";
                // A speech_act edit must flip the question form of the whole line, and a number
                // edit must actually change the numbers.
                if("speech_act".equals(kind)&&question(presented,target)==question(changedText,target))return null;if("number".equals(kind)&&numbers(old).equals(numbers(replacement)))return null;changed+=diff.changed;oldChanged+=diff.oldLength-diff.prefix-diff.suffix;edits.add(new Edit(start,end,replacement));
            }
            // Applying edits from the highest start down keeps the offsets of the edits not yet
            // applied valid.
            Collections.sort(edits,new Comparator<Edit>(){public int compare(Edit a,Edit b){return b.start-a.start;}});for(Edit edit:edits)updated=updated.substring(0,edit.start)+edit.replacement+updated.substring(edit.end);
            // For a 30-code-point line the limit is min(64, max(8, 12)) = 12 changed code points,
            // and at least min(4, 15) = 4 of the old code points must remain untouched.
            int oldLength=presented.codePointCount(0,presented.length()),newLength=updated.codePointCount(0,updated.length());if(changed>Math.min(64,Math.max(8,Math.max(oldLength,newLength)*2/5))||oldLength-oldChanged<Math.min(4,oldLength/2))return null;
            return validFacts(source,sourceLanguage,presented,updated)?updated:null;
        }catch(Exception ignored){return null;}
    }


    /**
     * True only for a reply that is exactly {"edits":[]}, meaning the reviewer accepted the line
     * as it is.
     */
    static boolean unchanged(String structuredReply){
        if(structuredReply==null||structuredReply.length()>8192)return false;
        try{JSONObject reply=new JSONObject(structuredReply);return reply.length()==1&&reply.getJSONArray("edits").length()==0;}catch(Exception ignored){return false;}
    }

    /**
     * The candidate is trimmed and checked by validFacts first, then limited to min(48, max(8, 2/5
     * of the longer length)) changed code points, with a shared prefix and suffix of at least
     * min(4, half the old length).
     */
    static String boundedCorrection(String source,String sourceLanguage,String presented,String candidate){
        if(candidate==null||presented==null||source==null||candidate.trim().isEmpty())return null;String updated=candidate.trim();if(!validFacts(source,sourceLanguage,presented,updated))return null;
        Difference diff=difference(presented,updated);int allowed=Math.min(48,Math.max(8,Math.max(diff.oldLength,diff.newLength)*2/5));
        if(diff.changed>allowed||diff.prefix+diff.suffix<Math.min(4,diff.oldLength/2))return null;
        return allowedArea(source,sourceLanguage,presented,presented.offsetByCodePoints(0,diff.prefix),presented.offsetByCodePoints(0,diff.oldLength-diff.suffix))?updated:null;
    }

    private static boolean validFacts(String source,String sourceLanguage,String presented,String updated){
        if(updated.equals(presented)||updated.trim().isEmpty()||updated.length()>2000||updated.indexOf('\n')>=0||updated.indexOf('\r')>=0)return false;
        // A change that touches only punctuation, spacing or letter case is rejected unless it
        // flips the question form.
        if(meaningful(presented).equals(meaningful(updated))&&question(presented,"zh".equals(sourceLanguage)?"ru":"zh")==question(updated,"zh".equals(sourceLanguage)?"ru":"zh"))return false;
        String target="zh".equals(sourceLanguage)?"ru":"zh";if(!hasScript(updated,target)||TranslationOutputGuard.needsRepair(source,sourceLanguage,target,updated))return false;
        // Numbers from source are the reference; when source has none, the numbers of presented
        // must survive unchanged.
        List<String>preserved=numbers(source);if(preserved.isEmpty())preserved=numbers(presented);if(!preserved.equals(numbers(updated)))return false;
        // The result must stay a question when source is one, and it may not become a question
        // when neither source nor presented was one.
        if(question(source,sourceLanguage)&&!question(updated,target))return false;if(!question(source,sourceLanguage)&&!question(presented,target)&&question(updated,target))return false;
        return !losesQualification(source,presented,updated,NEGATION)&&!losesQualification(source,presented,updated,CONDITION);
    }

    private static final class Difference{
        /**
         * changed is the length of the longer string minus the shared ends; for "abc" to "abXc"
         * the prefix is 2, the suffix is 1 and changed is 1.
         */
        final int oldLength,newLength,prefix,suffix,changed;Difference(int oldLength,int newLength,int prefix,int suffix){this.oldLength=oldLength;this.newLength=newLength;this.prefix=prefix;this.suffix=suffix;changed=Math.max(oldLength,newLength)-prefix-suffix;}
    }
    /**
     * The suffix loop is bounded by the length minus the prefix, so prefix and suffix never count
     * the same code point twice.
     */
    private static Difference difference(String old,String replacement){int[]a=points(old),b=points(replacement);int prefix=0,suffix=0;while(prefix<a.length&&prefix<b.length&&a[prefix]==b[prefix])prefix++;while(suffix<a.length-prefix&&suffix<b.length-prefix&&a[a.length-1-suffix]==b[b.length-1-suffix])suffix++;return new Difference(a.length,b.length,prefix,suffix);}
    /**
     * The edited text is judged by reason again; only the numbers, qualified_numbers and logistics
     * reasons restrict where an edit may land.
     */
    private static boolean allowedArea(String source,String sourceLanguage,String text,int start,int end){
        String reason=reason(source,text,sourceLanguage);if(!"qualified_numbers".equals(reason)&&!"numbers".equals(reason)&&!"logistics".equals(reason))return true;
        while(start>0&&!boundary(text.charAt(start-1)))start--;while(end<text.length()&&!boundary(text.charAt(end)))end++;String area=text.substring(start,end);
        return NUMBER.matcher(area).find()||NEGATION.matcher(area).find()||CONDITION.matcher(area).find()||question(area,"zh".equals(sourceLanguage)?"ru":"zh");
    }
    /**
     * Removes punctuation, separators and whitespace and lowercases the rest, so "Да, да." and "да
     * да" compare equal.
     */
    private static String meaningful(String text){return text.replaceAll("[\\p{P}\\p{Z}\\s]","").toLowerCase(Locale.ROOT);}
    private static boolean boundary(char ch){return ".!?。！？;；\n".indexOf(ch)>=0;}
    /**
     * zh needs at least one character from U+3400–U+9FFF, and any other language needs one from
     * U+0400–U+052F.
     */
    private static boolean hasScript(String text,String language){return "zh".equals(language)?text.matches("(?s).*[\\u3400-\\u9fff].*"):text.matches("(?s).*[\\u0400-\\u052f].*");}
    /**
     * Fails when a marker found in both source and the old text disappears, or when a marker
     * absent from both appears in the new text.
     */
    private static boolean losesQualification(String source,String old,String updated,Pattern pattern){boolean before=pattern.matcher(source).find(),oldHad=pattern.matcher(old).find(),now=pattern.matcher(updated).find();return before&&oldHad&&!now||!before&&!oldHad&&now;}
    /**
     * Splits into code points so that comparisons count each supplementary character once rather
     * than as two chars.
     */
    private static int[]points(String text){int[]result=new int[text.codePointCount(0,text.length())];for(int offset=0,index=0;index<result.length;index++){int codePoint=text.codePointAt(offset);result[index]=codePoint;offset+=Character.charCount(codePoint);}return result;}

    /**
     * start and end are char offsets into presented, and replacement is inserted between them.
     */
    private static final class Edit{final int start,end;final String replacement;Edit(int start,int end,String replacement){this.start=start;this.end=end;this.replacement=replacement;}}
    private static List<String> numbers(String text){
        // Commas become points and the Unicode minus becomes "-" before parsing;
        // stripTrailingZeros with toPlainString turns "10.0" into "10" and "3,50" into "3.5".
        ArrayList<String>result=new ArrayList<>();Matcher matcher=NUMBER.matcher(text);while(matcher.find())result.add(new BigDecimal(matcher.group().replace(',', '.').replace('−','-')).stripTrailingZeros().toPlainString());return result;
    }
}
