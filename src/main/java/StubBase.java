/**
 * Abstract class that declares no fields, constructors or methods of its own.
 */
public abstract class StubBase
{
}
