/*
 * Converts an HTML string to plain text. htmlTotext walks the characters from the left, asks parse
 * for the next token at the current offset, and advances by that token's length; each token is
 * text, a tag, a comment or a script block. Only text tokens add output, so tags, comments and
 * script contents disappear. For example, <b>Hi</b> there gives the tokens <b>, Hi, </b> and "
 * there", and the result Hi there.
 */
package com.elvaren.base.tool;

public class HtmlFormater {

    private static final int TEXT = 0;
    private static final int COMMENT = 1;
    private static final int TAG = 2;
    private static final int SCRIPTTAG = 3;
    private static final char LT = '<';

    /**
     * A slice of the shared input array, starting at index for length characters, plus the pre
     * mode it was parsed in.
     */
    private static class Token {

        private int length;
        private int type;
        private char[] data;
        private int index;
        private boolean isPreTag;

        public Token(int type, char[] data, int index, int to, boolean isPreTag) {
            super();
            this.type = type;
            // to is exclusive, so length is the number of characters the token consumes.
            this.length = to - index;
            this.data = data;
            this.index = index;
            this.isPreTag = isPreTag;
        }

        /**
         * 获取最终要显示到文本框中的文字内容。
         */
        public String getText() {
            StringBuilder buffer = new StringBuilder("");
            String tmpStr = null;
            switch (type) {
                case TEXT:
                    tmpStr = new String(data, index, length);
                    // A text token only holds a '<' when parse found no later '>', which makes it
                    // run to the end of the input, so these replacements mostly act on that tail.
                    if (!isPreTag) {
                        // (1)去除所有的标签间的空白
                        tmpStr = tmpStr.replaceAll(">(\\s+?)<", "><");
                        // (2)去除残留的标签。
                        tmpStr = tmpStr.replaceAll("<([^>]+?)>", "");
                    }
                    buffer.append(tmpStr);
                    break;
                case TAG:
                    tmpStr = new String(data, index, length).toLowerCase();
                    // 遇到<pre>或</pre>时动态调整isPreTag属性
                    if (tmpStr.startsWith("<pre")) {
                        isPreTag = true;
                    } else if (tmpStr.startsWith("</pre")) {
                        isPreTag = false;
                    }
                    break;
                case SCRIPTTAG:
                case COMMENT:
                    break;
            }
            return buffer.toString();
        }

        public boolean isPreTag() {
            return isPreTag;
        }

        public int getLength() {
            return length;
        }
    }

    public static String htmlTotext(String html) {
        StringBuffer buffer = new StringBuffer(html.length());
        char[] data = html.toCharArray();
        int from = 0;
        boolean isPreTag = false;
        // Every token has length at least one, so from grows on each pass and the loop ends once
        // parse returns null at the end of the array.
        while (true) {
            Token token = parse(data, from, isPreTag);
            if (token == null)
                break;
            isPreTag = token.isPreTag();
            buffer.append(token.getText());
            from += token.getLength();
        }
        return buffer.toString();
    }

    /**
     * 分词工作，将数据分成标签，注释，script和文本，为稍后过滤做准备。
     */
    private static Token parse(char[] data, int from, boolean isPreTag) {
        if (from >= data.length) {
            return null;
        }
        if (data[from] == LT) {
            int index = indexOf(data, from + 1, '>');
            if (index == -1) {
                // A '<' with no closing '>' is kept as text through the end of the input.
                return new Token(TEXT, data, from, data.length, isPreTag);
            }
            // 获取标签
            String tmp = new String(data, from, index - from + 1);
            if (tmp.startsWith("<!--")) {
                // The search starts after the '<'. The token ends just past -->, or runs to the
                // end of the input if no terminator is found.
                int end = indexOf(data, from + 1, "-->");
                if (end == -1) {
                    return new Token(COMMENT, data, from, data.length, isPreTag);
                }
                return new Token(COMMENT, data, from, end + "-->".length(), isPreTag);
            } else if (tmp.toLowerCase().startsWith("<script")) {
                int end = indexOf(data, from + 1, "</script>");
                if (end == -1) {
                    return new Token(SCRIPTTAG, data, from, data.length, isPreTag);
                }
                return new Token(SCRIPTTAG, data, from, end + "</script>".length(), isPreTag);
            } else {
                // An ordinary tag spans from the '<' through the first '>'.
                return new Token(TAG, data, from, from + tmp.length(), isPreTag);
            }
        } else {
            int index = indexOf(data, from + 1, LT);
            if (index == -1) {
                return new Token(TEXT, data, from, data.length, isPreTag);
            }
            return new Token(TEXT, data, from, index, isPreTag);
        }
    }

    private static int indexOf(char[] data, int from, String targetStr) {
        char[] target = targetStr.toCharArray();
        // Characters of data are lowercased before comparing, so the match ignores case only when
        // the target is all lowercase.
        for (int i = from; i < data.length - target.length; i++) {
            boolean flag = true;
            for (int j = 0; j < target.length; j++) {
                if (Character.toLowerCase(data[i + j]) != target[j]) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(char[] data, int from, char target) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == target) {
                return i;
            }
        }
        return -1;
    }
}
