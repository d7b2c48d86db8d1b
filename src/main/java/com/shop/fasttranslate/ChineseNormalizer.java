package com.shop.fasttranslate;

import android.os.Build;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns Traditional Chinese characters into Simplified ones and leaves every other character,
 * including non-Han text and surrogate pairs, as it is. Never returns null.
 */
final class ChineseNormalizer {
    /**
     * Below API 29, where android.icu.text.Transliterator is missing, only these common characters
     * are mapped; both strings are index-aligned BMP characters taken from the ICU mapping.
     */
    private static final String TRADITIONAL =
            "丟並乾亞佈佔併來侷係俬俱個們側備傢傭傳傷傾僅價億儘優儲兒內兩冊別刪則剋剛創動務勢勵勻區協參員唸問啓啟喫單嗎嘍噸噹嚮嚴國圍"
            + "圖團埰執報場塊壓壞夠夾奬學實審寫寬寶尅將專對導層屬帶幀幟幣幫幹幾庫廢廣廻張強彆彎後從復徵態應懲戶掃採換搆損摳摺擇擊擋擔據"
            + "擬擾攝敗數斷於昇時暢暫暱曆曏書會東條棄業極構樓標樣樹樺機橫檔檢檯櫃權欵歐歡歲歷歸氣決沒沖況減測湯準溝溫滿濃濾瀏為烏無煉熱"
            + "營爲狀獎獨獲現環產産畢畫異當疊發盃盡盤盧眞瞭確碼禮稅種稱積穩穫竪筆箇節範簡簽籠籤糰約紅紋純紙細紹終組結絕絡給統絶綁經綜綫"
            + "維網緒線緣編緩緻縮總繫繼續纍纔罰羅羣義聖聯聲職聽脅膚膽臨臺與舉舊舖菓萬著蒐蓋薦處號衝裏補裝裡製複覈見規視覽觀訂計託記訪設"
            + "許訴診註証詐詞詢試話該詳誇誌認語誤說説誰調談請論諾講謝證識譯議護讀變讓豎貝負貨貫責貴買費貼資賣賬賸購贈跤跼蹤軟較載輔輕輛"
            + "輪輯輸轉辦迴這連週進遊運過達違適遷選還邊邏郵釋釐針釦鈕銷鋪錄錢錯録錶鍊鍋鍵鍾鎖鏈鏡鐘鐵鑑鑒鑰長門閉開閑閒間関閱閲閾闇關陞"
            + "陳陸隊際隨險隱隻雖雙離難雲電靜響頁頂項須頌預頓領頭頻題額類顯風颱飲飾餃餘館餵騙騰騷驗驟體髮鬆鬚魯麥麵麼麽點齊齣";
    private static final String SIMPLIFIED =
            "丢并干亚布占并来局系私具个们侧备家佣传伤倾仅价亿尽优储儿内两册别删则克刚创动务势励匀区协参员念问启启吃单吗喽吨当向严国围"
            + "图团采执报场块压坏够夹奖学实审写宽宝克将专对导层属带帧帜币帮干几库废广回张强别弯后从复征态应惩户扫采换构损抠折择击挡担据"
            + "拟扰摄败数断于升时畅暂昵历向书会东条弃业极构楼标样树桦机横档检台柜权款欧欢岁历归气决没冲况减测汤准沟温满浓滤浏为乌无炼热"
            + "营为状奖独获现环产产毕画异当叠发杯尽盘卢真了确码礼税种称积稳获竖笔个节范简签笼签团约红纹纯纸细绍终组结绝络给统绝绑经综线"
            + "维网绪线缘编缓致缩总系继续累才罚罗群义圣联声职听胁肤胆临台与举旧铺果万着搜盖荐处号冲里补装里制复核见规视览观订计托记访设"
            + "许诉诊注证诈词询试话该详夸志认语误说说谁调谈请论诺讲谢证识译议护读变让竖贝负货贯责贵买费贴资卖账剩购赠交局踪软较载辅轻辆"
            + "轮辑输转办回这连周进游运过达违适迁选还边逻邮释厘针扣钮销铺录钱错录表炼锅键钟锁链镜钟铁鉴鉴钥长门闭开闲闲间关阅阅阈暗关升"
            + "陈陆队际随险隐只虽双离难云电静响页顶项须颂预顿领头频题额类显风台饮饰饺余馆喂骗腾骚验骤体发松须鲁麦面么么点齐出";
    /** Han code point to its result, so each character goes through ICU once. */
    private static final ConcurrentHashMap<Integer, Integer> CACHE = new ConcurrentHashMap<>();
    private static android.icu.text.Transliterator icu;

    private ChineseNormalizer() {}

    static String normalize(String text) {
        if (text == null) return "";
        StringBuilder out = null;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            int mapped = Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN
                    ? simplified(codePoint) : codePoint;
            // The builder is made only at the first change, so unchanged text is returned as is.
            if (mapped != codePoint && out == null) {
                out = new StringBuilder(text.length()).append(text, 0, index);
            }
            if (out != null) out.appendCodePoint(mapped);
            index += Character.charCount(codePoint);
        }
        return out == null ? text : out.toString();
    }

    /**
     * A character whose result would change again (ICU maps 苎 and 苧 onto each other) is kept,
     * so normalize is idempotent.
     */
    private static int simplified(int codePoint) {
        Integer cached = CACHE.get(codePoint);
        if (cached != null) return cached;
        int once = map(codePoint);
        int result = map(once) == once ? once : codePoint;
        CACHE.put(codePoint, result);
        return result;
    }

    private static int map(int codePoint) {
        if (Build.VERSION.SDK_INT < 29) {
            int index = codePoint > 0xffff ? -1 : TRADITIONAL.indexOf(codePoint);
            return index < 0 ? codePoint : SIMPLIFIED.charAt(index);
        }
        String result;
        synchronized (ChineseNormalizer.class) {
            if (icu == null) {
                icu = android.icu.text.Transliterator.getInstance("Traditional-Simplified");
            }
            result = icu.transliterate(new String(Character.toChars(codePoint)));
        }
        return result.codePointCount(0, result.length()) == 1 ? result.codePointAt(0) : codePoint;
    }
}
