/*
 * Immutable pairing of an annotated member with an arbitrary value; of() is a type-inferring
 * shortcut for the constructor.
 */
package annotations;

public class MemberPair<A extends AnnotatedMember, M> {
    public final A member;
    public final M value;

    public MemberPair(A member, M value) {
        this.member = member;
        this.value = value;
    }

    public static <A extends AnnotatedMember, M> MemberPair<A, M> of(A member, M value) {
        return new MemberPair<>(member, value);
    }
}
