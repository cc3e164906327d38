package com.galdador.aop.faq;

/** Items of the help (FAQ) list. */
public class FaqDataStructure {

    public static class FaqItem {
        public String title;
        public String linkUrl;
    }
}
