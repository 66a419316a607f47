/*
 * Holds constant lookup tables that are read by a shared index across parallel arrays. Three
 * five-entry arrays hold Android resource ids for buttons, images and colors. A nested class holds
 * three twelve-entry arrays of word-category labels in Korean, English and Chinese. Nothing is
 * computed here, so the only contract is keeping positions aligned within each group.
 */
package com.zalrotro.korea;

import com.zalrotro.korea.speedrelay.R;

public class ResourceIds {

    /**
     * Index i here goes with imageIds[i] and colorIds[i], so adding or reordering an entry means
     * doing the same in all three five-entry arrays.
     */
    public static final int buttonIds[] = { R.drawable.button702, R.drawable.button703,
            			R.drawable.button705, R.drawable.button707, R.drawable.button709 };

    /**
     * Indexes 0 and 2 hold the same drawable, and colorIds uses lightyellow at both of those
     * positions, so the two positions share one look.
     */
    public static final int imageIds[] = { R.drawable.korea_job_04,
		            R.drawable.korea_newspaper_04, 
                    R.drawable.korea_job_04, 
                    R.drawable.korea_onclick_04,
                    R.drawable.korea_shop_04 };
    
    public final static int colorIds[] = { R.color.lightyellow,
	                R.color.lightblue,
	                R.color.lightyellow,
	                R.color.lightgreen,
	                R.color.lightpink };

	/**
	 * A category number picks one label per language; for example, index 2 gives Area in English
	 * and the place-name entries in the other two arrays.
	 */
	public static class WordTypeNames {
    	public static final String koreanNames[] = { "",
    											     "표준 외래어",
    											     "지명",
    											     "일상사용단어",
    											     "명사가 아닌 단어",
                                                     "도시철도역",
                                                     "사투리",
                                                     "북한어",
                                                     "회사명",
                                                     "인명",
                                                     "도서명",
                                                     "학교명"};
    	public static final String englishNames[] = { "Standard",
				                                     "Foreign",
				                                     "Area",
				                                     "Common Use",
				                                     "Non-Noun",
    											     "Railway Station",
                                                     "Dialect",
                                                     "North Korean",
                                                     "Corporate",
                                                     "Name",
                                                     "Name of the book",
                                                     "School Name"};
    	
    	public static final String chineseNames[] = { "標準語",
    												  "標準外來語",
    												  "地名",
    												  "日常用語",
    												  "非名詞",
    												  "都市鐵道站",
    												  "方言",
    												  "朝鮮語",
    												  "公司名稱",
    												  "人名",
    												  "图书名",
    												  "学校名"};
	}
}
