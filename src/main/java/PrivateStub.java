/**
 * Subclass of StubBase whose only constructor is private.
 */
public final class PrivateStub extends StubBase
{
	private PrivateStub() {
		super();
	}
}
