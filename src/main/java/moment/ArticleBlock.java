package moment;

/**
 * One block of an article: a paragraph of text, or a picture (content then holds the picture's
 * local path or address).
 */
public class ArticleBlock {
    public boolean isPic;
    public String content = "";
}
