@shop
Feature: Shop
  Buying apples

  Scenario: Buy one
    Given an empty basket
    When I buy 1 apples
    Then I have 1 apples

  @outline
  Scenario Outline: Buy many
    Given an empty basket
    When I buy <bought> apples
    Then I have <expected> apples

    Examples:
      | bought | expected |
      | 2      | 2        |
      | 3      | 4        |
